/*
 * Groups library items by the year and month of a date. It keeps a formatted label and a creation
 * date computed from that year and month. Equality and hashing use only year and month, so all
 * dates within one month give equal Sections.
 */
package com.renreria.mate.model;

import com.renreria.mate.util.LibraryUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Section of the grid to show month and year header as items in the grid.
 */
public class Section implements Serializable {

    private final String date;

    private final int year;

    private final int month;

    private final long creationDate;

    /**
     * Mutable grid position, ignored by equals and hashCode.
     */
    private int sectionFirstPosition;

    public Section(Date date) {
        this.date = LibraryUtils.formatLibraryDate(date);
        this.year = LibraryUtils.getSectionDate(date, Calendar.YEAR);
        this.month = LibraryUtils.getSectionDate(date, Calendar.MONTH);
        this.creationDate = LibraryUtils.getCreationDate(year, month);
    }

    public long getCreationDate() {
        return creationDate;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getSectionFirstPosition() {
        return sectionFirstPosition;
    }

    public void setSectionFirstPosition(int sectionFirstPosition) {
        this.sectionFirstPosition = sectionFirstPosition;
    }

    public String getDate() {
        return this.date;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // For year 2020 and month 3: 17*31 = 527, 527 + 2020 = 2547, 2547*31 = 78957, plus 3 gives
        // 78960.
        result = 31 * result + year;
        result = 31 * result + month;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Section)) {
            return false;
        }

        Section section = (Section) obj;
        return year == section.year &&
                month == section.month;
    }
}
