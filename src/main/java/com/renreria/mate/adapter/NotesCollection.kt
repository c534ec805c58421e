/*
 * Holds the rows of a library list: a flat list where a header row for each section comes before
 * that section's notes, plus a map from note-only positions (headers skipped) to row indexes.
 * While a tag or id filter is on, snapshot keeps the full list and its sections, notes holds only
 * the matches, and most additions go to the full list until clearFilter restores it. After a
 * change to notes the position map is rebuilt and notify tells the recycler adapter, then hands
 * this collection to any bound pager adapter.
 */
package com.renreria.mate.adapter

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.model.LibraryNote
import com.renreria.mate.model.Section
import com.renreria.mate.util.LibraryUtils
import com.renreria.mate.util.NoteComparatorUtils
import java.util.Collections

/**
 * Nothing in this class reads groupId.
 */
class NotesCollection @JvmOverloads constructor(
    private var adapter: LibraryRecyclerViewAdapter,
    val groupId: String? = null
) {
    /**
     * Rows now shown: header rows carry a section and no note, note rows carry both.
     */
    val notes = ArrayList<LibraryNote>()

    private var sections = ArrayList<Section>()
    /**
     * Maps the index among non-header rows to the row index in notes: for [H, A, B, H, C] it holds
     * 0→1, 1→2, 2→4.
     */
    private var positionIndexMap = HashMap<Int, Int>()
    private var pagerAdapter: PreviewPagerAdapter? = null
    private var filterTag: Tag? = null
    private var hasFilter = false
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * An empty snapshot is read as "no filter" by getCollection, addNote and removeInSnapshot,
     * even when hasFilter is true.
     */
    private val snapshot = ArrayList<LibraryNote>()
    private val sectionsSnapshot = ArrayList<Section>()

    /**
     * Appends to the full list; the adapter is told only when no filter is on, as filtered rows
     * don't change.
     */
    fun addNote(note: Note) {
        addNoteInternal(getCollection().size, note, snapshot.isEmpty())
    }

    fun addNote(index: Int, note: Note) {
        addNoteInternal(index, note, snapshot.isEmpty())
    }

    /**
     * Returns the row the note landed in, or index unchanged when an equal row is already in
     * notes. inNotes forces the shown list even while filtered.
     */
    private fun addNoteInternal(index: Int, note: Note, notify: Boolean, inNotes: Boolean = false, inProgress: Boolean = false): Int {
        val libNote = LibraryNote(note, false)
        if (notes.contains(libNote)) return index

        libNote.isInProgress = inProgress
        val section = LibraryUtils.getSection(libNote)
        var added = 1
        val sectionLibNote = LibraryNote(null, true, section)

        val collection = getCollection(inNotes)
        val insertAt: Int
        if (!getSectionsCollection(inNotes).contains(section)) {
            getSectionsCollection(inNotes).add(section)
            // An index one past the end is pulled back: with 3 rows and index 4 the header goes to
            // 3 and the note to 4.
            val insertIndex = if (collection.size < index) index - 1 else index
            insertAt = insertIndex + 1
            collection.add(insertIndex, sectionLibNote)
            // Records the note's row, one after its new header.
            section.sectionFirstPosition = insertAt
            added += 1
        } else {
            // Finds the existing header by equality with a fresh header row for the same section.
            val sectionIndex = collection.indexOf(sectionLibNote)
            // The note never goes above its header: header at 5 and index 3 gives 6, header at 2
            // and index 7 keeps 7.
            insertAt = if (sectionIndex >= index) sectionIndex + 1 else index
        }

        libNote.section = section
        collection.add(insertAt, libNote)
        // The map is always rebuilt from notes, even when the row went into snapshot.
        updatePositionIndexMap()

        if (notify) {
            // Reports where the rows landed and a count of 1, or 2 when a new header was inserted
            // as well.
            notify(NotifyActions.ADD, insertAt - added + 1, added)
        }
        // Callers add 1 to this to place the next note right after it.
        return insertAt
    }

    private fun addNotes(index: Int, newNotes: List<Note>): Int {
        var currentIndex = index
        for (newNote in newNotes) {
            // Each note goes right after the previous one; no notifications while a filter is on.
            currentIndex = addNoteInternal(currentIndex, newNote, snapshot.isEmpty()) + 1
        }
        return currentIndex
    }

    fun addNotesFromPreview(index: Int, newNotes: List<Note>): Int {
        var currentIndex = index
        for (n in newNotes) {
            currentIndex = addNoteInternal(currentIndex, n, true) + 1
        }
        return currentIndex
    }

    /**
     * Adds only notes whose identifier is in notesInGroup; a null list adds none and returns
     * additionIndex.
     */
    fun addNoteInGroupInternal(additionIndex: Int, notes: List<Note>, notesInGroup: List<String>?): Int {
        var currentIndex = additionIndex
        for (newNote in
            notes.filter { n -> notesInGroup?.contains(n.identifier) ?: false }) {
            currentIndex = addNoteInternal(currentIndex, newNote, true) + 1
        }
        return currentIndex
    }

    fun removeItemAt(index: Int): LibraryNote {
        return removeItemAt(index, true)
    }

    fun removeItemAt(index: Int, removeFromSnapshot: Boolean): LibraryNote {
        val removed = notes.removeAt(index)
        // Runs after the removal, so index - 1 is the row that was above the removed note.
        val headerRemoved = removeSectionIfNeeded(index)
        if (removeFromSnapshot) {
            removeInSnapshot(removed)
        }
        updatePositionIndexMap()
        // A header left without notes went with the note, from the row just before it.
        if (headerRemoved) notify(NotifyActions.REMOVE, index - 1, 2) else notify(NotifyActions.REMOVE, index, 1)
        return removed
    }

    /**
     * Drops the header above index when no note remains under it: either index is now the end of
     * notes, or the row at index is another header whose section differs from newSection. Checks
     * and changes notes and sections only, never the snapshot copies.
     */
    private fun removeSectionIfNeeded(index: Int, newSection: Section? = null): Boolean {
        val sectionCandidatePosition = index - 1
        if (notes.size > sectionCandidatePosition && sectionCandidatePosition >= 0) {
            val sectionCandidate = notes[sectionCandidatePosition]
            if (sectionCandidate.isHeader && index == notes.size) { //Check if is last item
                notes.remove(sectionCandidate) //Remove section just as the note
                sections.remove(sectionCandidate.section)
                return true
            } else if (sectionCandidate.isHeader && notes.size > index && index >= 0) { //Check if next item is a section; is not last item
                val nextPosition = index
                // merge passes the merged note's section so that header stays for the note about
                // to be added under it.
                if (notes[nextPosition].isHeader && newSection != sectionCandidate.section) {
                    notes.remove(sectionCandidate)
                    sections.remove(sectionCandidate.section)
                    return true
                }
            }
        }
        return false
    }

    private fun removeInSnapshot(libNote: LibraryNote) {
        if (snapshot.isNotEmpty()) {
            snapshot.remove(libNote)
        }
    }

    fun getNoteByLibraryIndex(libraryIndex: Int): LibraryNote? {
        return if (libraryIndex >= 0 && libraryIndex < notes.size) notes[libraryIndex] else null
    }

    fun getNote(position: Int): Note? {
        val libraryIndex = getLibraryIndex(position)
        if (libraryIndex != -1) {
            val item = getNoteByLibraryIndex(libraryIndex)
            if (item != null) return item.note
        }
        return null
    }

    fun getPosition(libraryIndex: Int):Int? {
        // Reverse lookup by a linear scan of the map; a header row or an index outside notes gives
        // null.
        return positionIndexMap.entries.firstOrNull { it.value == libraryIndex }?.key
    }



    fun constructCollection(notes: MutableList<Note>, inGroups: Boolean) {
        // The store reports loads on its own thread: the rows the adapter reads change on the main
        // thread, with their notification, so no layout pass sees them before it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainThreadHandler.post { constructCollection(notes, inGroups) }
            return
        }
        val trace: Trace = FirebasePerformance.startTrace("NotesCollection constructCollection")
        this.notes.clear()
        // constructList sorts the caller's list in place by creation date.
        this.notes.addAll(constructList(notes))

        updatePositionIndexMap()

        // Without groups the rows are reported as inserted from 0, so callers must have reported
        // the old rows removed first.
        if (inGroups)
            notify(NotifyActions.DATASET_CHANGE)
        else
            notify(NotifyActions.ADD, 0, this.notes.size)

        trace.stop()
    }

    /**
     * Builds rows in creation order, adding a header the first time each section is met and
     * replacing the sections field. A note whose section was met earlier goes under no new header,
     * after whatever row is last.
     */
    private fun constructList(items: MutableList<Note>): List<LibraryNote> {
        if (items.size > 1) {
            items.sortBy { it.creationDate }
        }
        val notes = ArrayList<LibraryNote>()
        val sections = ArrayList<Section>()
        items.forEach { note ->
            val libNote = LibraryNote(note, false)
            val section = LibraryUtils.getSection(libNote)
            if (!sections.contains(section)) {
                sections.add(section)
                notes.add(LibraryNote(null, true, section))  //Adding section item
                // notes.size here is the index the section's first note is about to take.
                section.sectionFirstPosition = notes.size
            }

            libNote.section = section
            notes.add(libNote)
        }
        this.sections = sections
        // Sorting sections reorders only the sections list, not the rows.
        Collections.sort(sections, NoteComparatorUtils.getSectionsComparator())
        return notes
    }

    private fun updatePositionIndexMap() {
        positionIndexMap.clear()

        val itemsCount = notes.size

        val notesIndex = ArrayList<Int>()
        for (i in 0 until itemsCount) {
            val item = notes[i]
            if (!item.isHeader) {
                notesIndex.add(i)
            }
        }
        notesIndex.forEachIndexed { index, item ->
            positionIndexMap[index] = item
        }
    }

    fun swapItems(newCollection: MutableList<Note>) {
        val newList = constructList(newCollection)
        // The diff has to be computed before notes is cleared, since the callback is given notes
        // itself.
        val diffResult = DiffUtil.calculateDiff(LibraryNoteDiffCallback(notes, newList))
        notes.clear()
        notes.addAll(newList)
        // Replacing the rows drops a filter's saved full list; a tag filter is then applied again
        // over the new rows.
        snapshot.clear()
        sectionsSnapshot.clear()

        updatePositionIndexMap()

        diffResult.dispatchUpdatesTo(listUpdateCallback)
        val tag = filterTag
        if (tag != null) filterByTag(tag)

    }

    fun merge(deletedNoteIndexes: List<Int>, index: Int, note: Note) {
        val newSection = LibraryUtils.getSection(note)
        // Removing from the highest index down keeps the lower indexes still pointing at their
        // rows.
        val indexesSorted = deletedNoteIndexes.sortedDescending()
        val deletedItems = ArrayList<LibraryNote>(indexesSorted.size)
        val headersRemoved = ArrayList<Boolean>(indexesSorted.size)
        indexesSorted.forEach { noteIndex ->
            val removed = notes.removeAt(noteIndex)
            headersRemoved.add(removeSectionIfNeeded(noteIndex, newSection))
            deletedItems.add(removed)
        }

        deletedItems.forEach { removeInSnapshot(it) }
        // Notifications follow the same high-to-low order, so each reported position is still
        // valid when the adapter applies it.
        indexesSorted.forEachIndexed { i, it ->
            if (headersRemoved[i]) notify(NotifyActions.REMOVE, it - 1, 2) else notify(NotifyActions.REMOVE, it, 1)
        }
        updatePositionIndexMap()
        // The merged note comes back flagged as in progress, after all removals are reported.
        addNoteInternal(index, note, snapshot.isEmpty(), inProgress = true)
    }

    fun split(splitIndex: Int, newNote1: Note, newNote2: Note, deletedNote: Note) {
        // Row of the deleted note in the full list while filtered; if it isn't there, the last
        // index, or -1 when empty.
        val position = updateNote(deletedNote)
        val lastSize = notes.size
        removeItemAt(splitIndex)
        // 0, or 1 when the note's header went with it.
        val removedCount = (lastSize - notes.size) - 1

        val newIndex = splitIndex - removedCount
        // Example: note at 4 under its own header at 3, no filter: two rows go, removedCount is 1,
        // so the new notes start at 3, a new header at 3 and the notes at 4 and 5.
        val itemRemovedIndex = position - (splitIndex - newIndex)

        val newItems = ArrayList<Note>()
        newItems.add(0, newNote1)
        newItems.add(1, newNote2)
        addNotes(itemRemovedIndex, newItems)

        // While filtered, addNotes went into the full list without notifying, so the new notes are
        // also added to the shown rows, with notifications.
        if (snapshot.isNotEmpty()) {
            addNoteInternal(newIndex, newNote1, true, inNotes = true)
            addNoteInternal(newIndex + 1, newNote2, true, inNotes = true)
        }
    }

    enum class NotifyActions {
        ADD, REMOVE, DATASET_CHANGE
    }

    fun getLibraryIndex(position: Int): Int {
        return positionIndexMap[position] ?: -1
    }

    fun updateNote(note: Note): Int {
        // Header rows count too, so the result is a row index in the collection, not a note
        // position.
        var index = -1;
        for (libNote in getCollection()) {
            index++
            if (!libNote.isHeader && libNote.note == note) break
        }

        return index
    }

    fun update() {
        mainThreadHandler.post {
            adapter.notifyDataSetChanged()
            pagerAdapter?.notifyDataSetChanged()
        }
    }


    fun update(index: Int, recyclerViewOnly: Boolean = false) {
        mainThreadHandler.post {
            adapter.notifyItemChanged(index)
            if (!recyclerViewOnly) {
                pagerAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun updateByNoteId(noteId: String) {
        // The index is taken now, in rows of notes; the notification runs later on the main
        // thread.
        val index = findIndexInCollection(noteId, notes)

        mainThreadHandler.post {
            adapter.notifyItemChanged(index)
            pagerAdapter?.notifyDataSetChanged()
        }
    }

    private fun findIndexInCollection(noteId: String, notes: ArrayList<LibraryNote>): Int {
        return notes.indexOfFirst { it.note != null && it.note?.identifier == noteId }
    }

    fun rotate(index: Int) {
        mainThreadHandler.post {
            // Passing the index as payload lets a bound view rebind in part rather than in full.
            adapter.notifyItemChanged(index, index)
        }
    }

    fun findNoteIndexById(id: String): Int {
        // Headers also advance position, so the result is the note's row in notes, or -1 when
        // absent.
        var position = 0
        var pos = -1
        for (i in notes) {
            if (i.isHeader) {
                position++
                continue
            }
            val note = i.note
            if (note.identifier == id) {
                pos = position
                break
            }
            position++
        }
        return pos
    }

    fun findNoteIndex(libNote: LibraryNote): Int {
        return notes.indexOf(libNote)
    }

    fun filterByIds(results: Map<String, String>) {
        hasFilter = true
        // Over another filter, the full list is already kept.
        if (snapshot.isEmpty()) {
            snapshot.addAll(notes)
            sectionsSnapshot.addAll(sections)
        }

        // Always filtered from the full list, so filters replace each other rather than narrowing.
        // results is matched by key against nimbusId.
        val filteredList = snapshot.asSequence().filter { !it.isHeader && results.containsKey(it.note.nimbusId) }.map { it.note }.toCollection(ArrayList())
        notify(NotifyActions.REMOVE, 0, notes.size)

        constructCollection(filteredList, false)
    }

    fun getPrivateCollection(documentIds: List<String>?): ArrayList<Note> {
        val filtered = ArrayList<Note>()
        notes
            .asSequence()
            .filter {
                // Reads the shown rows, so while filtered only matching notes can be returned;
                // null documentIds returns an empty list.
                !it.isHeader && documentIds != null && documentIds.contains(it.note.identifier)
            }.map { it.note }
            .toCollection(filtered)
        return filtered
    }

    fun filterByTag(tag: Tag) {
        hasFilter = true
        filterTag = tag
        // Over another filter, the full list is already kept.
        if (snapshot.isEmpty()) {
            snapshot.addAll(notes)
            sectionsSnapshot.addAll(sections)
        }

        val filteredList = ArrayList<Note>()
        snapshot.filter {
            // A tag with null documents matches nothing.
            !it.isHeader && (tag.documents?.contains(it.note.identifier) ?: false)
        }.forEach {
            filteredList.add(it.note)
        }

        notify(NotifyActions.REMOVE, 0, notes.size)
        constructCollection(filteredList, false)
    }

    fun clearFilter(clearSearch: Boolean) {
        hasFilter = false
        filterTag = null

        // Without a saved full list only the filter flags are reset.
        if (snapshot.isEmpty()) return

        // As in filterByTag: the filtered rows go before the full list comes back.
        notify(NotifyActions.REMOVE, 0, notes.size)
        notes.clear()
        notes.addAll(snapshot)
        sections.clear()
        sections.addAll(sectionsSnapshot)

        updatePositionIndexMap()

        // clearSearch asks for a full refresh instead of a range insert.
        if (clearSearch) {
            adapter.notifyDataSetChanged()
        } else {
            notify(NotifyActions.ADD, 0, notes.size)
        }
        // Cleared last, so getCollection points back at notes from here on.
        snapshot.clear()
        sectionsSnapshot.clear()
    }


    fun clear() {
        // Holds this object's monitor while every list, the filter and the map are reset.
        synchronized(this)
        {
            hasFilter = false
            filterTag = null
            positionIndexMap.clear()
            sections.clear()
            notes.clear()
            snapshot.clear()
            sectionsSnapshot.clear()
            notify(NotifyActions.DATASET_CHANGE)
        }
    }


    fun getHasFilter() = hasFilter

    fun getFilterTag(): Tag? = filterTag
    fun setFilterTag(filterTag: Tag?) {
        this.filterTag = filterTag
    }

    fun size() = notes.size

    val notesCount: Int get() {
        // Holds while notes has exactly one header per entry in sections; constructList keeps
        // sections matched to the shown rows when filtered.
        return notes.size - sections.size
    }

    fun setAdapter(adapter: LibraryRecyclerViewAdapter) {
        this.adapter = adapter
    }

    fun bindPagerAdapter(adapter: PreviewPagerAdapter) {
        pagerAdapter = adapter
    }

    fun unbindPagerAdapter() {
        pagerAdapter = null
    }

    private fun getCollection(inNotes: Boolean = false): ArrayList<LibraryNote> {
        // While filtered, the full list is the default target, so added notes survive clearing the
        // filter.
        return if (inNotes || snapshot.isEmpty()) notes else snapshot
    }

    private fun getSectionsCollection(inNotes: Boolean = false): ArrayList<Section> {
        return if (inNotes || snapshot.isEmpty()) sections else sectionsSnapshot
    }

    private fun notify(action: NotifyActions, position: Int = 0, count: Int = 0) {
        // Taken at call time, before any posting, and used only for removals; additions report
        // count itself.
        val removed = adapter.getRemovedItemCount(count)
        val notification = Runnable {
            when (action) {
                NotifyActions.ADD -> adapter.notifyItemRangeInserted(position, count)
                NotifyActions.REMOVE -> adapter.notifyItemRangeRemoved(position, removed)
                NotifyActions.DATASET_CHANGE -> adapter.notifyDataSetChanged()
            }
            pagerAdapter?.setNotesCollection(this)
        }
        // On the main thread the adapter hears of a change at once: a layout pass queued before a
        // posted notification would meet a list that already changed.
        if (Looper.myLooper() == Looper.getMainLooper()) notification.run() else mainThreadHandler.post(notification)
    }

    private val listUpdateCallback = object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) {
            notify(NotifyActions.ADD, position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notify(NotifyActions.REMOVE, position, count)
        }

        // Moves reach the adapter in the same way as the other notifications.
        override fun onMoved(fromPosition: Int, toPosition: Int) {
            val move = Runnable { adapter.notifyItemMoved(fromPosition, toPosition) }
            if (Looper.myLooper() == Looper.getMainLooper()) move.run() else mainThreadHandler.post(move)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            // Each changed row gets its own posted notification, and each one refreshes the pager
            // too.
            for (i in position until position + count) update(i, false)
        }
    }

    fun constructCollection(list: MutableList<Note>) {
        // Off the main thread the inner call only posts and returns, so this trace then spans just
        // the hop.
        val trace: Trace = FirebasePerformance.startTrace("NotesCollection constructCollection")
        constructCollection(list, false)
        trace.stop()
    }

}
