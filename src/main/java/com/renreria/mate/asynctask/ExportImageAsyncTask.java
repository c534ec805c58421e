/*
 * Renders each selected note's stored strokes into its own JPEG or PNG file on a background
 * thread, collecting the absolute paths in note order. The format given to the constructor sets
 * the file extension and the fill color behind the strokes. In the Bravetec variant the note's
 * template image is decoded, flipped as the note requires and drawn as the background. After the
 * work, the listener gets either all paths or the first IOException.
 */
package com.renreria.mate.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.templates.TemplateProvider;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeRendererHelper;
import com.renreria.mate.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportImageAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Filled as each file is written; handed to the listener only when no error occurred.
     */
    private ArrayList<String> exportURIs;
    private final File exportDir;
    private ExportTaskListener exportTaskListener;
    private List<ExportNote> notes;
    private Bitmap.CompressFormat exportImageType;
    private Throwable throwable;
    private String fileExtension;
    private int noteBackgroundColor;
    private Context context;
    private DatabaseManager databaseManager;
    private TemplateProvider templateProvider;

    public ExportImageAsyncTask(List<ExportNote> notes,
                                ExportTaskListener exportTaskListener,
                                File exportDir,
                                Bitmap.CompressFormat imageType,
                                Context context) {


        this.exportImageType = imageType;
        this.notes = notes;
        this.exportTaskListener = exportTaskListener;
        this.exportDir = exportDir;
        this.context = context;

        this.exportURIs = new ArrayList<>();

        // JPEG gets a white fill because it has no alpha channel, PNG a transparent one; any other
        // format sets neither field.
        setExportType(imageType);

        // Both singletons are fetched once here and used for every note in doInBackground.
        databaseManager = DatabaseManager.getInstance(context);
        templateProvider = TemplateProvider.getInstance(context);
    }

    private void setExportType(Bitmap.CompressFormat imageType) {
        switch(imageType){
            case JPEG:
                this.noteBackgroundColor = Color.WHITE;
                this.fileExtension = ".jpeg";
                break;
            case PNG:
                this.noteBackgroundColor = Color.TRANSPARENT;
                this.fileExtension = ".png";
                break;
            default:
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            clearCacheDir(exportDir);
            // The first IOException ends the loop, so files already written stay in the directory
            // but are not reported.
            for(ExportNote exportNote : notes) {
                generateImage(exportNote);
            }

        } catch (IOException e) {
            e.printStackTrace();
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

    private void generateImage(ExportNote exportNote) throws IOException {

        Note note = exportNote.getNote();
        // Strokes are read from the database for each note, on the background thread.
        List<Stroke> exportStrokes = databaseManager.getStrokes(note);
        String fileName = exportNote.getFileName() + fileExtension;

        File exportImageUrl = new File(exportDir, fileName);
        int noteOrientation = note.getOrientation();
        Bitmap noteBackground = null;
        // Only the Bravetec variant draws a template background. blockingGet waits for the
        // template URI on this background thread.
        if(Utils.isBravetecVariant()) {
            noteBackground = BitmapFactory.decodeFile(templateProvider.getTemplateUri(exportNote.getNote().getTemplateId()).blockingGet());
            // The matrix depends only on the template's size and flip flag; createBitmap applies
            // it to produce the background used below.
            Matrix matrix = OrientationUtils.getBackgroundFlipTransformation(noteBackground.getWidth(), noteBackground.getHeight(), note.isTemplateFlipped());
            noteBackground = Bitmap.createBitmap(noteBackground, 0, 0, noteBackground.getWidth(), noteBackground.getHeight(), matrix, false);
        }
        // Output pixel size depends only on the paper size: 2551 by 3508 for A4, otherwise 1748 by
        // 2551, whatever the note orientation.
        int width = note.isA4Size() ? 2551 : 1748;
        int height = note.isA4Size() ? 3508 : 2551;
        // try-with-resources closes the file even when rendering throws, and the exception still
        // reaches doInBackground.
        try(FileOutputStream outputStream = new FileOutputStream(exportImageUrl)){
            // The note's DP dimensions for its orientation are mapped onto the target pixel size
            // before rendering.
            StrokeRendererHelper strokeRendererHelper = new StrokeRendererHelper(this.context)
                    .setNoteDimensions(note.getWidthDPForOrientation(), note.getHeightDPForOrientation())
                    .setTargetDimensions(width, height)
                    .setNoteOrientation(noteOrientation)
                    .setRenderStrokes(exportStrokes)
                    .setBackground(this.noteBackgroundColor);
            if(noteBackground != null) {
                strokeRendererHelper.setNoteBackground(noteBackground);
            }
            strokeRendererHelper.setImageType(exportImageType)
                    .setOutput(outputStream)
                    .render();
        }
        // A path is recorded only after render returns without throwing.
        exportURIs.add(exportImageUrl.getAbsolutePath());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (throwable == null) {
            // Success passes the collected paths with the MIME_TYPE_JPEG chooser type.
            exportTaskListener.onFilesGenerated(exportURIs, IntentChooser.ChooserMimeType.MIME_TYPE_JPEG);
        } else {
            exportTaskListener.onError(throwable);
        }
    }

}
