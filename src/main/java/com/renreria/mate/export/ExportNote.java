package com.renreria.mate.export;

import android.content.Context;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A note paired with the file name (no extension) it is exported under: its title, or the app name
 * and creation time when it has none. Names within one export are made unique with a counter.
 */
public class ExportNote {

    private final Note note;
    private final String fileName;

    private ExportNote(Note note, String fileName) {
        this.note = note;
        this.fileName = fileName;
    }

    public static ExportNote getAsExportNote(Note note, Context context) {
        return getAsExportNotes(Collections.singletonList(note), context).get(0);
    }

    public static List<ExportNote> getAsExportNotes(List<Note> notes, Context context) {
        List<ExportNote> result = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Note note : notes) {
            String title = note.getTitle();
            String base = (title == null || title.trim().isEmpty())
                    ? context.getString(R.string.app_name) + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date(note.getCreationDate()))
                    : title.trim();
            base = base.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
            String name = base;
            for (int i = 2; !used.add(name); i++) {
                name = base + "_" + i;
            }
            result.add(new ExportNote(note, name));
        }
        return result;
    }

    public Note getNote() {
        return note;
    }

    public String getFileName() {
        return fileName;
    }
}
