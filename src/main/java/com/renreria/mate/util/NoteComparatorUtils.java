/*
 * Provides comparators: integer positions in descending order, and notes or sections in ascending
 * order of creation time. Negating Integer.compareTo reverses the order, so [2, 5, 1] sorts to [5,
 * 2, 1].
 */
package com.renreria.mate.util;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.Section;

import java.util.Comparator;

public class NoteComparatorUtils {

    public static Comparator<Integer> getDescendingPositionComparator() {
        return (position1, position2) -> -position1.compareTo(position2);
    }

    public static Comparator<Note> getNotesComparator() {
        return (lhs, rhs) -> Long.valueOf(lhs.getCreationDate()).compareTo(rhs.getCreationDate());
    }

    public static Comparator<Section> getSectionsComparator() {
        return (lhs, rhs) -> Long.valueOf(lhs.getCreationDate()).compareTo(rhs.getCreationDate());
    }
}
