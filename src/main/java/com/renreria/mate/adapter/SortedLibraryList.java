/*
 * Keeps notes in a RecyclerView SortedList with one header row per section, and keeps a list of
 * those sections alongside. Each added note gets its section from LibraryUtils and is pointed at
 * the stored Section instance equal to it, so all rows of a section share one object. The first
 * note of a new section also creates that section's header row, and the header's index is stored
 * as the section's first position. Removing the last note of a section removes its header and the
 * section too. Row priorities are then set from positions or shifted by one.
 */
package com.renreria.mate.adapter;

import android.util.Log;

import androidx.recyclerview.widget.SortedList;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.model.Section;
import com.renreria.mate.util.LibraryUtils;
import com.renreria.mate.util.NoteComparatorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class SortedLibraryList extends SortedList<LibraryNote> {

    /**
     * Holds one entry per header row in the list, because getNotesCount subtracts its size from
     * size() to count notes.
     */
    private List<Section> sections = new ArrayList<>();

    SortedLibraryList(Class<LibraryNote> klass, Callback<LibraryNote> callback) {
        super(klass, callback);
    }

    @Override
    public int add(LibraryNote item) {
        return addInternal(item, true);
    }

    /**
     * When updatePriority is false, no priority is touched; split uses this because it sets the
     * new items' priorities itself.
     */
    private int addInternal(LibraryNote item, boolean updatePriority) {
        Section section = LibraryUtils.getSection(item);
        int sectionIndex = sections.indexOf(section);
        // Uses the stored Section when an equal one exists, so the first position set below
        // reaches every note of that section.
        if (sectionIndex >= 0) section = sections.get(sectionIndex);
        item.setSection(section);
        if(!sections.contains(section)) {
            sections.add(section);
            LibraryNote header = new LibraryNote(item.getNote(), true, section);
            int headerIndex = super.add(header);
            // The header takes its index plus one as priority, and every later row shifts up by
            // one; e.g. a header landing at 3 in a 6-row list gets 4, and rows 4 and 5 get their
            // old priority plus one.
            if(updatePriority) {
                header.setPriority(headerIndex + 1);
                if(headerIndex < size() - 1) {
                    updatePriority(headerIndex + 1);
                }
                section.setSectionFirstPosition(headerIndex);
            }
        }
        // The note itself is inserted after any header, so its index already accounts for the
        // header row.
        int index = super.add(item);
        if(updatePriority) {
            item.setPriority(index + 1);
            if (index < size() - 1) updatePriority(index + 1);
        }
        // Runs whether or not priorities are updated, so the section's first position ends up at
        // the header's index.
        int headerPosition = index;
        while (!get(headerPosition).isHeader()) headerPosition--;
        item.getSection().setSectionFirstPosition(headerPosition);
        return index;
    }

    /**
     * Adds every note without headers, then adds one header per section after sorting the
     * sections, so the rows are inserted in one batch.
     */
    public void addAll(Collection<LibraryNote> items) {
        beginBatchedUpdates();
        for(LibraryNote item: items) {
            Section section = LibraryUtils.getSection(item);
            if(!sections.contains(section)) {
                sections.add(section);
            }
            item.setSection(section);
            super.add(item);
        }
        Collections.sort(sections, NoteComparatorUtils.getSectionsComparator());
        for(Section section: sections) {
            LibraryNote header = new LibraryNote(null, true, section);
            int headerIndex = super.add(header);
            // The header borrows the Note of the row just below it, which must exist at
            // headerIndex + 1.
            header.setNote(get(headerIndex + 1).getNote());
            section.setSectionFirstPosition(headerIndex);
        }
        endBatchedUpdates();
    }

    /**
     * Wraps each Note, resolves it to the stored equal Section with a linear search, or registers
     * a new Section, and inserts all notes in one addAll call.
     */
    void addNotes(List<Note> notes) {
        beginBatchedUpdates();
        // We add them together at the end after their sections are computed
        List<LibraryNote> libraryNotes = new ArrayList<>();
        for (Note note : notes) {
            LibraryNote item = new LibraryNote(note, false);
            Section section = LibraryUtils.getSection(item);
            if (sections.contains(section)) {
                for (Section s : sections) {
                    if (s.equals(section)) {
                        section = s;
                        break;
                    }
                }
            } else {
                sections.add(section);
            }
            item.setSection(section);
            libraryNotes.add(item);
        }
        super.addAll(libraryNotes);
        Collections.sort(sections, NoteComparatorUtils.getSectionsComparator());
        for(Section section: sections) {
            LibraryNote header = new LibraryNote(null, true, section);
            int headerIndex = super.add(header);
            header.setNote(get(headerIndex + 1).getNote());
            section.setSectionFirstPosition(headerIndex);
        }
        // Starting at 0 renumbers every row so its priority equals its index.
        updatePriority(0);
        endBatchedUpdates();
    }

    @Override
    public boolean remove(LibraryNote item) {
        // Goes through removeItemAt so the header cleanup below also runs for removal by item; it
        // returns true whatever the lookup finds.
        int position = indexOf(item);
        removeItemAt(position);
        return true;
    }

    @Override
    public LibraryNote removeItemAt(int index) {
        // After removal, index - 1 holds the row before the removed one; if it is a header and the
        // next row is the end of the list or another header, the section is empty. E.g. in [H1, a,
        // H2, b], removing b at 3 leaves H2 at 2 with nothing after, so H2 and its section go.
        LibraryNote item = super.removeItemAt(index);
        LibraryNote previousItem = get(index - 1);
        if(previousItem.isHeader() && (index >= size() || get(index).isHeader())) {
            sections.remove(previousItem.getSection());
            super.remove(previousItem);
        }
        return item;
    }

    @Override
    public void clear() {
        super.clear();
        sections.clear();
    }


    /**
     * From position 0 each row's priority becomes its index; from any other position each row's
     * stored priority is raised by one, e.g. priorities 5, 6 at rows 4, 5 become 6, 7.
     */
    private void updatePriority(int position) {
        for(int i = position; i < size(); i++) {
            int priority = position == 0 ? i : get(i).getPriority() + 1;
            get(i).setPriority(priority);
            Log.d("SortedLibraryList", "updatePriority index: " + i + " / priority: " + get(i).getPriority());
        }
    }

    /**
     * Each section has exactly one header row, so e.g. 10 rows across 3 sections give 7 notes.
     */
    int getNotesCount() {
        return size() - sections.size();
    }

    /**
     * Returns the internal list itself, so changes to it alter the counts above.
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * Replaces the row at position with two notes whose priorities are position and position + 1,
     * after shifting the later rows' priorities by one; at position 0 the shift instead renumbers
     * every row to its index.
     */
    public void split(int position, Note firstSplitNote, Note secondSplitNote) {
        beginBatchedUpdates();
        removeItemAt(position);
        updatePriority(position);

        LibraryNote firstItem = new LibraryNote(firstSplitNote, false);
        firstItem.setPriority(position);
        addInternal(firstItem, false);

        LibraryNote secondItem = new LibraryNote(secondSplitNote, false);
        secondItem.setPriority(position + 1);
        addInternal(secondItem, false);

        endBatchedUpdates();
    }

    /**
     * The batch makes the SortedList callback receive the header and note insertions as one
     * dispatched update.
     */
    public void addNote(Note note) {
        beginBatchedUpdates();
        add(new LibraryNote(note, false));
        endBatchedUpdates();
    }
}
