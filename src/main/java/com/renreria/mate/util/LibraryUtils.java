/*
 * Groups library notes into month sections. It matches a date to an existing header section,
 * builds a section from a note's creation time, reads a date's year or month, and turns a year and
 * month back into a timestamp. The methods that take a date share one static Calendar in the
 * default time zone and set it before each read. Months use Calendar's zero-based numbering.
 */
package com.renreria.mate.util;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.model.Section;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LibraryUtils {

    private static final Calendar CALENDAR = Calendar.getInstance(TimeZone.getDefault());
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /**
     * Scans only header entries and returns the first section whose year and month match the date;
     * the result is null when no header matches or the list is empty.
     */
    public static Section getSection(final Date date, final List<LibraryNote> sectionList) {
        CALENDAR.setTime(date);
        int year = CALENDAR.get(Calendar.YEAR);
        int month = CALENDAR.get(Calendar.MONTH);

        for (LibraryNote noteSection : sectionList) {
            if (!noteSection.isHeader()) {
                continue;
            }
            final Section section = noteSection.getSection();
            if (section.getYear() == year && section.getMonth() == month) {
                return section;
            }
        }
        return null;
    }

    public static Section getSection(LibraryNote libraryNote) {
        return getSection(libraryNote.getNote());
    }

    public static Section getSection(Note note) {
        // The creation date is taken as epoch milliseconds.
        Date date = new Date(note.getCreationDate());
        return new Section(date);
    }

    /**
     * Only Calendar.YEAR and Calendar.MONTH are accepted; the month is zero-based, so January
     * returns 0.
     */
    public static int getSectionDate(Date date, int yearMonthDay) {
        CALENDAR.setTime(date);

        if (yearMonthDay == Calendar.YEAR) {
            return CALENDAR.get(Calendar.YEAR);
        }

        if (yearMonthDay == Calendar.MONTH) {
            return CALENDAR.get(Calendar.MONTH);
        }

        throw new IllegalArgumentException("Only Calendar.YEAR and Calendar.MONTH parameters are accepted!");
    }

    public static String formatLibraryDate(Date date) {
        // A new formatter is made on each call; "MMMM yyyy" gives the full month name in the
        // default locale and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        return format.format(date);
    }

    public static long getCreationDate(final int year, final int month) {

        // Clearing first leaves day, hour and smaller fields at their defaults. For example, month
        // 0 of year Y yields the first millisecond of January 1 of Y in the default time zone.
        CALENDAR.clear();
        CALENDAR.set(Calendar.YEAR, year);
        CALENDAR.set(Calendar.MONTH, month);
        return CALENDAR.getTimeInMillis();
    }

}
