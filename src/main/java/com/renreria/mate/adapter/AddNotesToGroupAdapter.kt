/*
 * Lists notes for adding to a group, disabling only those whose identifier already appears in the
 * group's documents. A null group, null document list or null identifier leaves the item enabled.
 */
package com.renreria.mate.adapter

import android.content.Context
import com.renreria.cloud.models.Group
import com.renreria.mate.model.LibraryNote

class AddNotesToGroupAdapter(context: Context, val group: Group?) : LibraryRecyclerViewAdapter(context) {

    override fun isItemEnabled(position: Int): Boolean {
        val libraryNoteAt = notes[position] as LibraryNote
        val note = libraryNoteAt.note
        return when {
            note?.identifier == null -> true
            group?.documents != null -> group?.documents?.contains(note.identifier) == false
            else -> true
        }
    }

}
