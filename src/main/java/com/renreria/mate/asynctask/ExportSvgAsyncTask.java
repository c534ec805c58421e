/*
 * Converts each selected note into its own .svg file in the export directory on a background
 * thread, using one SvgWriter per note. The directory is emptied first, and the paths are
 * collected in note order. The listener then gets either the full path list or the IOException
 * that stopped the loop.
 */
package com.renreria.mate.asynctask;

import android.os.AsyncTask;

import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.util.SvgWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportSvgAsyncTask extends AsyncTask<Void, Void, Void> {

    private List<ExportNote> selectedLibraryNotes;
    static final String SVG_EXTENSION = ".svg";
    private ExportTaskListener listener;

    /**
     * Each path is added before its file is written, so after a failure the list ends with the
     * note that failed; it is passed on only on success.
     */
    private ArrayList<String> exportFilePaths;
    private Throwable throwable;
    private File exportDir;

    public ExportSvgAsyncTask(List<ExportNote> selectedLibraryNotes, ExportTaskListener listener, File dir) {

        this.exportFilePaths = new ArrayList<>();
        this.selectedLibraryNotes = selectedLibraryNotes;
        this.listener = listener;
        this.exportDir = dir;
    }

    protected Void doInBackground(Void... params) {

        try {
            // Deletes the directory's direct entries so only this export's files remain.
            clearCacheDir(exportDir);
            for (ExportNote exportNote : selectedLibraryNotes){
                // Each note gets a path from its file name, e.g. "Sketch" gives
                // exportDir/Sketch.svg.
                String sketchFile = exportDir.getAbsolutePath() + "/" + exportNote.getFileName() + SVG_EXTENSION;
                exportFilePaths.add(sketchFile);
                generateSvg(exportNote, new SvgWriter(sketchFile));
            }
        } catch (IOException e) {
            throwable = e;
        }
        return null;
    }

    private void clearCacheDir(File myDir) {
        if ((myDir.exists()) && (myDir.isDirectory())) {
            for (File file : myDir.listFiles())
                file.delete();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            listener.onFilesGenerated(exportFilePaths, IntentChooser.ChooserMimeType.MIME_TYPE_SVG);
        } else {
            listener.onError(throwable);
        }
    }

    private void generateSvg(ExportNote exportNote, SvgWriter writer) throws IOException {
        // The writer already holds the target path, so converting the note writes that note's
        // file.
        writer.convertVectorToStroke(exportNote.getNote());
    }
}
