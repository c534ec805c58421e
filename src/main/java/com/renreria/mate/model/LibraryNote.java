/*
 * Represents one item of the library grid: either a month header carrying a Section or a row
 * wrapping a Note. It also holds mutable display flags such as in-progress state, orientation
 * change and priority. equals and hashCode choose their key from the header flag, so items can be
 * found or deduplicated in hash-based collections.
 */
package com.renreria.mate.model;

import com.renreria.mate.cloud.manager.Note;

import java.io.Serializable;

public class LibraryNote implements Serializable {

    private Note note;

    private boolean isHeader;

    private boolean inProgress;

    private Section section;

    private boolean shouldChangeOrientation;

    private boolean shouldReloadBitmap;

    /**
     * Defaults to 0 until setPriority changes it; it plays no part in equality.
     */
    private int priority = 0;

    public LibraryNote(Note note) {
        this.note = note;
    }

    public LibraryNote(Note note, boolean isHeader) {
        this.note = note;
        this.isHeader = isHeader;
    }

    public LibraryNote(Note note, boolean isHeader, Section section) {
        this.note = note;
        this.isHeader = isHeader;
        this.section = section;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public boolean isHeader() {
        return this.isHeader;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public boolean shouldChangeOrientation() {
        return shouldChangeOrientation;
    }

    public void setShouldChangeOrientation(boolean shouldChangeOrientation) {
        this.shouldChangeOrientation = shouldChangeOrientation;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof LibraryNote)) {
            return false;
        }

        LibraryNote otherNote = (LibraryNote) o;

        // A header never equals a note item, even if their other fields match.
        if (isHeader() ^ otherNote.isHeader()) {
            return false;
        }

        // Headers compare only by section, so two headers for the same year and month are equal
        // whatever note they hold.
        if (isHeader()) {
            return getSection().equals(otherNote.getSection());
        }

        return getNote().equals(otherNote.getNote());
    }

    @Override
    public int hashCode() {
        Object key = isHeader() ? getSection() : getNote();
        int result = key != null ? key.hashCode() : 0;
        // Adding the header bit keeps the hash in step with equals, because equal items share both
        // the flag and an equal key.
        return 31 * result + (isHeader() ? 1 : 0);
    }
}
