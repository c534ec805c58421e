/*
 * Copies an already produced document stream into a .docx file on a background thread, then
 * reports the file path or the failure to the listener on the UI thread. Only MIME_TYPE_DOC is
 * handled; any other type throws in doInBackground. The export directory is emptied before
 * writing, and the file is named after the first selected note.
 */
package com.renreria.mate.asynctask;

import android.os.AsyncTask;

import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExportDocAsyncTask extends AsyncTask<InputStream, Void, Void> {

    private static final boolean DEBUG = false;
    private static final String TAG = "ExportDocAsyncTask";
    private static final String DOC_EXTENSION = ".docx";

    private final List<ExportNote> selectedNotes;
    private final ExportTaskListener exportTaskListener;
    private File exportDir;
    /**
     * Selects the branch in doInBackground and is passed back unchanged with the generated path.
     */
    private IntentChooser.ChooserMimeType mimeType;
    /**
     * Set only when the copy fails; onPostExecute picks success or error from whether it is null.
     */
    private Throwable throwable;
    private String generatedFilePath;

    public ExportDocAsyncTask (ExportTaskListener exportTaskListener,
                               List<ExportNote> selectedNotes,
                               File exportDir,
                               IntentChooser.ChooserMimeType mimeType) {

        this.selectedNotes = selectedNotes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
        this.mimeType = mimeType;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(InputStream... inputStream) {
        // Only the first stream is read, so the task must be executed with at least one stream.
        InputStream in = inputStream[0];
        switch (mimeType) {
            case MIME_TYPE_DOC:
                // Deletes the directory's direct entries, so a previous export's file is gone
                // before the new one is written.
                clearCacheDir(exportDir);
                // The file name comes from the first selected note, so the list must not be empty;
                // e.g. a name "Meeting" gives exportDir/Meeting.docx.
                generatedFilePath = exportDir.getAbsolutePath() + "/" + selectedNotes.get(0).getFileName() + DOC_EXTENSION;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(generatedFilePath);
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    throwable = e;
                    e.printStackTrace();
                } finally {
                    // Closes both streams again whether or not the copy failed; errors from these
                    // closes are ignored so the copy's error stays the one reported.
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return null;
    }

    private void clearCacheDir(File myDir) {
        if (myDir.exists() && myDir.isDirectory()) {
            for (File file : myDir.listFiles())
                file.delete();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // On success the path built in doInBackground is reported with the same mime type that
        // chose the branch.
        if (throwable == null) {
            exportTaskListener.onFileGenerated(generatedFilePath, mimeType);
        } else {
            exportTaskListener.onError(throwable);
        }
    }

}
