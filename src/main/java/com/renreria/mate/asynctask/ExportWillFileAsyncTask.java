/*
 * Builds a WILL ink file from the notes chosen for export, off the UI thread, and reports the
 * result to a listener. doInBackground first empties the export directory, then creates a
 * document, adds one section per note and writes it to "<exportDir>/<first note's file
 * name>.will". Each section holds a white background rectangle and a transformed group with one
 * path set per layer, built from that layer's strokes. Any Throwable raised during generation is
 * kept in a field, and onPostExecute, on the UI thread, hands either the file path or that error
 * to the listener.
 */
package com.renreria.mate.asynctask;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.renreria.ink.serialization.InkPathData;
import com.renreria.ink.willformat.CorePropertiesBuilder;
import com.renreria.ink.willformat.ExtendedPropertiesBuilder;
import com.renreria.ink.willformat.Group;
import com.renreria.ink.willformat.Rect;
import com.renreria.ink.willformat.Section;
import com.renreria.ink.willformat.WILLFormatException;
import com.renreria.ink.willformat.WILLWriter;
import com.renreria.ink.willformat.WillDocument;
import com.renreria.ink.willformat.WillDocumentFactory;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.intent.IntentChooser;
import com.renreria.mate.listener.ExportTaskListener;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeUtils;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class ExportWillFileAsyncTask extends AsyncTask<Void, Void, Void> {

    private ExportTaskListener exportWillFileListener;
    private File exportDir;

    /**
     * One Matrix shared by all sections; it is refilled with each note's orientation transform
     * just before being set on that note's group.
     */
    private Matrix matrix = new Matrix();
    private String exportFilePath;
    /**
     * Set only when generation fails; onPostExecute tests this, not exportFilePath, to choose
     * between success and error.
     */
    private Throwable throwable;

    private final String fileName;

    private List<ExportNote> selectedNotes;

    public ExportWillFileAsyncTask(List<ExportNote> selectedNotes, ExportTaskListener listener, File exportDir) {
        this.selectedNotes = selectedNotes;
        this.exportWillFileListener = listener;
        this.exportDir = exportDir;
        // An empty list throws IndexOutOfBoundsException here, before the task runs. The document
        // title and output file name come from the first note only, even when several notes are
        // exported.
        fileName = selectedNotes.get(0).getFileName();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Runs before generation so the directory is emptied before the new file is written into
        // it.
        clearCacheDir(exportDir);

        generateWillFile();

        return null;
    }

    /**
     * Deletes the direct entries of the directory and does nothing if the path is missing or is
     * not a directory; File.delete cannot remove a subdirectory that still has content.
     */
    private void clearCacheDir(File myDir) {
        if (myDir.exists() && myDir.isDirectory()) {
            File[] files = myDir.listFiles();

            for (File myFile: files) {
                myFile.delete();
            }
        }
    }


    private void generateWillFile() {
        WillDocument document = null;
        try {
            document = new WillDocumentFactory(1.0f, exportDir).newDocument();

            document.setCoreProperties(new CorePropertiesBuilder()
                    .created(Calendar.getInstance().getTime())
                    .title(fileName)
                    .build());
            document.setExtendedProperties(new ExtendedPropertiesBuilder()
                    .application("Bamboo Spark")
                    .appVersion("2.0")
                    .build());

            // Sections are added in list order, so the notes appear in the document in the order
            // they were selected.
            for (ExportNote note : selectedNotes) {
                document.addSection(addNewSection(document, note));
            }

            // Example: an exportDir of /data/cache/export and a file name of "Meeting" give
            // /data/cache/export/Meeting.will.
            exportFilePath = exportDir.getAbsolutePath() + "/" + fileName + ".will";
            File willFile = new File(exportFilePath);
            new WILLWriter(willFile).write(document);

        } catch (final Throwable t) {
            // Catching Throwable sends any failure, errors included, to onError instead of ending
            // the background thread; exportFilePath may still be null at that point.
            throwable = t;
        } finally {
            // recycle runs after success and failure alike, but only once the factory has produced
            // a document.
            if (document != null) {
                document.recycle();
            }
        }

    }

    private Section addNewSection(WillDocument document, ExportNote exportNote) throws WILLFormatException {
        Section section = document.createSection();
        Rect sectionBackground = document.createRect();

        Note note = exportNote.getNote();
        // The section uses the note's size for its current orientation, and the background
        // rectangle copies that size so it covers the whole section.
        section.setWidth(note.getWidthDPForOrientation());
        section.setHeight(note.getHeightDPForOrientation());

        sectionBackground.setWidth(section.getWidth());
        sectionBackground.setHeight(section.getHeight());
        sectionBackground.setFillColor(Color.WHITE);

        Group group = document.createGroup();
        // The shared matrix is passed in to receive the note's transform from its orientation and
        // oriented size, then set on the group, so all of the note's strokes are transformed
        // together while the background is not.
        OrientationUtils.getNoteTransformation(note.getOrientation(), note.getWidthDPForOrientation(), note.getHeightDPForOrientation(), matrix);
        group.setTransform(matrix);

        for (Layer layer : note.getLayers()) {
            addLayer(layer, group, document);
        }

        // The background is added before the group, so it sits beneath the strokes.
        section.addChild(sectionBackground);
        section.addChild(group);

        return section;
    }

    private void addLayer(Layer layer, Group group, WillDocument document) throws WILLFormatException {
        LinkedList<InkPathData> strokeList = new LinkedList<>();
        List<Stroke> strokes = layer.getStrokes();
        // A null or empty stroke list still adds an empty path set for the layer.
        if (strokes != null && !strokes.isEmpty()) {
            for (Stroke s : strokes) {
                // Each stroke goes through StrokeUtils.decodeStroke before its points and
                // attributes are read.
                StrokeUtils.decodeStroke(s);
                strokeList.add(getStrokePath(s));
            }
        }
        group.addChild(document.createPaths(strokeList, 2));
    }

    private InkPathData getStrokePath(Stroke stroke) {
        InkPathData inkPathData;
        // Seeded strokes use the longer constructor, which also carries the paint index, the seed
        // and a true flag; other strokes pass only points, size, stride, width, color, interval
        // and blend mode.
        if (stroke.hasSeed()) {
            inkPathData = new InkPathData(stroke.getPoints(),
                    stroke.getSize(),
                    stroke.getStride(),
                    stroke.getWidth(),
                    stroke.getColor(),
                    stroke.getIntervalStart(),
                    stroke.getIntervalEnd(),
                    stroke.getBlendMode(),
                    stroke.getPaintIndex(),
                    stroke.getStrokeSeed(),
                    true
            );
        } else {
            inkPathData = new InkPathData(stroke.getPoints(),
                    stroke.getSize(),
                    stroke.getStride(),
                    stroke.getWidth(),
                    stroke.getColor(),
                    stroke.getIntervalStart(),
                    stroke.getIntervalEnd(),
                    stroke.getBlendMode());
        }
        return inkPathData;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Runs on the UI thread after doInBackground, so the listener gets exactly one call per
        // run.
        if (throwable == null) {
            exportWillFileListener.onFileGenerated(exportFilePath, IntentChooser.ChooserMimeType.MIME_TYPE_WILL);
        } else {
            exportWillFileListener.onError(throwable);
        }
    }
}
