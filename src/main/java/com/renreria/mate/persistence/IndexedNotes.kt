/*
 * Keeps notes in a concurrent map keyed by identifier, held in an atomic reference. The set method
 * swaps in a whole new map, while the other methods change the current map in place.
 */
package com.renreria.mate.persistence

import com.renreria.mate.cloud.manager.Note
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * In charge of getting the note by its identifier.
 */
internal class IndexedNotes {
    private val mapReference = AtomicReference<MutableMap<String, Note>>(ConcurrentHashMap())

    private fun getIndexedNotes() : MutableMap<String, Note>{
        return mapReference.get()
    }

    fun set(notes : Collection<Note>)
    {
        // With duplicate identifiers the later note wins: notes a then b, both with identifier
        // "x", leave "x" mapped to b.
        val map = notes.map { it.identifier to it }.toMap(LinkedHashMap())

        // Retries until the compareAndSet succeeds.
        while(!replaceNotes(map)) {
            // Nothing to do in here
        }
    }

    // To update the old map reference with the new one received on replace request
    private fun replaceNotes(notes : Map<String, Note>) : Boolean {
        val map = ConcurrentHashMap<String, Note>(notes)
        val oldMap = mapReference.get()
        // Returns false only if another thread replaced the map between the get and this swap.
        return mapReference.compareAndSet(oldMap, map)
    }

    operator fun get(noteId : String?) : Note?
    {
        var note : Note? = null

        // A null identifier skips the lookup and returns null.
        noteId?.let {
            note = getIndexedNotes()[it]
        }

        return note
    }

    fun add(note : Note)
    {
        getIndexedNotes()[note.identifier] = note
    }

    fun add(notes : Collection<Note>)
    {
        getIndexedNotes().putAll(notes.map { it.identifier to it }.toMap(LinkedHashMap()))
    }

    /**
     * Same as add, so a note not yet indexed is inserted.
     */
    fun update(note : Note)
    {
        add(note)
    }

    fun update(notes : Collection<Note>)
    {
        add(notes)
    }

    fun remove(notes : Collection<Note>)
    {
        notes.forEach {
            remove(it.identifier)
        }
    }

    fun remove(noteId : String)
    {
        // Removing an identifier that is not present leaves the map unchanged.
        getIndexedNotes().remove(noteId)
    }

    fun clear()
    {
        getIndexedNotes().clear()
    }
}
