/*
 * Writes every selected note as one page of a single PDF document and saves it in the export
 * directory under the first note's file name. Pages are written by PdfWriter in list order. In the
 * Bravetec variant each page gets the note's template image, transformed for the note's
 * orientation and flip flag. The document is closed in a finally block, and the listener is then
 * given the file path or the first recorded error on the UI thread.
 */
package com.renreria.mate.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.templates.TemplateProvider;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.PdfWriter;
import com.renreria.mate.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ExportPdfAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final boolean DEBUG = false;
    private static final String TAG = "ExportPdfAsyncTask";
    private static final String PDF_EXTENSION = ".pdf";

    private final List<ExportNote> selectedNotes;
    private final ExportTaskListener exportTaskListener;
    /**
     * One writer, built from the context, serves every page of the document.
     */
    private final PdfWriter pdfWriter;
    private final File exportDir;
    private TemplateProvider templateProvider;

    private String generatedFilePath;
    private Throwable throwable;

    public ExportPdfAsyncTask(Context context,
                              List<ExportNote> selectedNotes,
                              ExportTaskListener exportTaskListener,
                              File exportDir) {

        this.selectedNotes = selectedNotes;
        this.exportTaskListener = exportTaskListener;
        this.pdfWriter = new PdfWriter(context);
        this.exportDir = exportDir;
        templateProvider = TemplateProvider.getInstance(context);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        clearCacheDir(exportDir);
        // The path is built before any page is written and needs a non-empty list; e.g. "Trip"
        // gives exportDir/Trip.pdf.
        generatedFilePath = exportDir.getAbsolutePath() + "/" + selectedNotes.get(0).getFileName() + PDF_EXTENSION;
        // The whole document is held in memory until save, and close in the finally block releases
        // it.
        PDDocument document = new PDDocument();

        try {
            Iterator<ExportNote> it = selectedNotes.iterator();
            while (it.hasNext()) {
                ExportNote exportNote = it.next();
                int noteOrientation = exportNote.getNote().getOrientation();
                Bitmap templateBitmap = null;
                // templateBitmap stays null outside the Bravetec variant.
                if(Utils.isBravetecVariant()) {
                    templateBitmap = BitmapFactory.decodeFile(templateProvider.getTemplateUri(exportNote.getNote().getTemplateId()).blockingGet());
                    // Unlike the image export, this transformation also takes the note
                    // orientation, so the template is turned to match the page.
                    Matrix matrix = OrientationUtils.getBackgroundTransformation(noteOrientation, templateBitmap.getWidth(), templateBitmap.getHeight(), exportNote.getNote().isTemplateFlipped());
                    templateBitmap = Bitmap.createBitmap(templateBitmap, 0, 0, templateBitmap.getWidth(), templateBitmap.getHeight(), matrix, false);
                }
                pdfWriter.writePdfPage(document, exportNote, templateBitmap);
            }
            File file = new File(generatedFilePath);
            try {
                // Only the save's IOException is recorded here; no other error from page writing
                // is caught in this method.
                document.save(file);
            } catch (IOException e) {
                throwable = e;
                e.printStackTrace();
            }
        } finally {
            try {
                // A close error is recorded only when the save succeeded, so a save failure stays
                // the reported error.
                document.close();
            } catch (IOException e) {
                if (throwable == null) {
                    throwable = e;
                }
                e.printStackTrace();
            }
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

        // On success the single PDF path is reported with MIME_TYPE_PDF.
        if (throwable == null) {
            exportTaskListener.onFileGenerated(generatedFilePath, IntentChooser.ChooserMimeType.MIME_TYPE_PDF);
        } else {
            exportTaskListener.onError(throwable);
        }
    }
}
