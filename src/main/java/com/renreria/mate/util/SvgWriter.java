/*
 * Exports a note's vector strokes as an SVG file. convertVectorToStroke drives every step in a
 * fixed order: it reads the note size, opens the file and starts the svg root with an outer g,
 * puts the orientation transform on that g, writes one g per layer holding one filled path per
 * stroke, then closes the tags and writes the text out. The XML builds up in a StringWriter and
 * reaches the file only in saveSvgDocument. The serializer, file stream, builder and matrix are
 * shared state between these private steps.
 */
package com.renreria.mate.util;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Xml;

import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.tools.ToolsConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class SvgWriter {

	private static final String TAG = "SvgWriter";
	private static final boolean DEBUG = false;

    private XmlSerializer xmlSerializer;
    private StringWriter writer;
    private FileOutputStream exportFileStream;
    private String exportFilePath;
    private int width, height;
    private BoundaryBuilder boundaryBuilder;
    /**
     * Reused for each export and filled by OrientationUtils.getNoteTransformation from the note's
     * orientation, width and height.
     */
    private Matrix matrix;

    public SvgWriter(final String exportFilePath) {
        xmlSerializer = Xml.newSerializer();
        writer = new StringWriter();
        boundaryBuilder = ToolsConfig.createBoundaryBuilder();
        // Sets the curve-fitting tolerance the builder uses when it turns each stroke into
        // boundary curves.
        boundaryBuilder.setCurveFittingTolerance(0.02F);
        this.exportFilePath = exportFilePath;
        matrix = new Matrix();
    }

    public void convertVectorToStroke(Note currentNote) {
        try {
            width = currentNote.getWidthDPForOrientation();
            height = currentNote.getHeightDPForOrientation();

            initSvgDocument();
            // Must run right after initSvgDocument and before any child tag, because the
            // serializer attaches attributes to the most recently opened tag, here the outer g.
            setExportNoteOrientation(currentNote.getOrientation());
            for (Layer layer : currentNote.getLayers()) {
                startLayer();
                List<Stroke> strokeToSave = layer.getStrokes();
                // A null or empty stroke list still produces an empty g for that layer.
                if (strokeToSave != null && !strokeToSave.isEmpty()) {
                    for (Stroke stroke : strokeToSave) {
                        //calculate stroke curves before export
                        StrokeUtils.decodeStroke(stroke);
                        // The boundary is read back right after each addPath, so each path element
                        // holds the outline of one stroke.
                        boundaryBuilder.addPath(stroke.getPoints(), stroke.getSize(), stroke.getStride(), stroke.getWidth(),
                                stroke.getIntervalStart(), stroke.getIntervalEnd());
                        addStroke(boundaryBuilder.getBoundary(), stroke.getColor());
                    }
                }
                endLayer();
            }
            saveSvgDocument();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing here also covers the case where an exception skipped saveSvgDocument.
            closeExportFileStream();
        }
    }

    private void closeExportFileStream() {
        if (exportFileStream == null) {
            return;
        }
        try {
            exportFileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initSvgDocument() {
        try {
            // Creates or truncates the target file before any XML exists, so a failed export can
            // leave an empty file.
            exportFileStream = new FileOutputStream(exportFilePath);
            // The serializer writes into the in-memory StringWriter, not the file.
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag(null, "svg");
            xmlSerializer.attribute(null, "xmlns", "http://www.w3.org/2000/svg");
            xmlSerializer.attribute(null, "xmlns:xlink", "http://www.w3.org/1999/xlink");
            xmlSerializer.attribute(null, "width", width + "");
            xmlSerializer.attribute(null, "height", height + "");
            xmlSerializer.startTag(null, "g");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setExportNoteOrientation(int currentNoteOrientation) throws IOException {
        OrientationUtils.getNoteTransformation(currentNoteOrientation, width, height, matrix);
        xmlSerializer.attribute(null, "transform", getSvgMatrixAttrValue(matrix));
    }

    private String getSvgMatrixAttrValue(Matrix matrix) {
        float[] valuesTemp = new float[9];
        matrix.getValues(valuesTemp);
        // Android keeps the 3x3 matrix row-major as scaleX, skewX, transX, skewY, scaleY, transY
        // and a perspective row, while SVG matrix(a,b,c,d,e,f) wants indexes 0,3,1,4,2,5 and drops
        // that row; a translation by 10,20 gives "matrix(1.0,0.0,0.0,1.0,10.0,20.0)".
        return "matrix(" + valuesTemp[0] + "," + valuesTemp[3] + "," + valuesTemp[1] + "," + valuesTemp[4] + "," + valuesTemp[2] + "," + valuesTemp[5] + ")";
    }

    private void addStroke(Boundary boundary, int color) {
        Iterator<?> strokePartitionIterator = boundary.iterator();
        final StringBuilder stringBuilder = new StringBuilder();

        // Masking drops the alpha byte, so 0x80FF0000 becomes "#FF0000".
        String strokeColor = String.format("#%06X", (0xFFFFFF & color));
        // Alpha is scaled to 0..1 and written as a separate opacity; alpha 0x80 gives 128/255,
        // about 0.5019608.
        String strokeFillOpacity = String.valueOf(((float) Color.alpha(color)) / 255f);

        try {
            xmlSerializer.startTag(null, "path");
            xmlSerializer.attribute(null, "stroke", strokeColor);
            // Fill uses the same colour as stroke because the path is the stroke's outline and
            // must be filled to show its width.
            xmlSerializer.attribute(null, "fill", strokeColor);
            xmlSerializer.attribute(null, "stroke-opacity", strokeFillOpacity);
            xmlSerializer.attribute(null, "fill-opacity", strokeFillOpacity);

            float[] curve = new float[8];
            // Each partition is one closed run of cubic segments; all partitions go into one d
            // string, each starting with its own M.
            while (strokePartitionIterator.hasNext()) {
                Iterable<?> strokePartition = (Iterable<?>) strokePartitionIterator.next();
                Iterator<?> partitionIterator = strokePartition.iterator();
                boolean firstPoint = true;
                while (partitionIterator.hasNext()) {
                    PointF[] pointArray = (PointF[]) partitionIterator.next();
                    setCurveToArray(pointArray, curve);
                    if (firstPoint) {
                        // Locale.ENGLISH keeps a '.' decimal separator on any device locale; %.1f
                        // rounds coordinates to one decimal.
                        stringBuilder.append(String.format(Locale.ENGLISH, "M %.1f %.1f", curve[0], curve[1]));
                        firstPoint = false;
                    }
                    // Only the first segment's start point is written, so each C continues from
                    // the end point of the segment before it.
                    stringBuilder.append(String.format(Locale.ENGLISH, " C %.1f %.1f %.1f %.1f %.1f %.1f",
                            curve[2], curve[3], curve[4], curve[5], curve[6], curve[7]));
                }
            }

            xmlSerializer.attribute(null, "d", stringBuilder.toString());
            xmlSerializer.endTag(null, "path");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startLayer() {
        try {
            xmlSerializer.startTag(null, "g");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void endLayer() {
        try {
            xmlSerializer.endTag(null, "g");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens four points into x0,y0,x1,y1,x2,y2,x3,y3; the array must hold at least four points.
     */
    private void setCurveToArray(PointF[] pointArray, float curve[]) {
        curve[0] = pointArray[0].x;
        curve[1] = pointArray[0].y;
        curve[2] = pointArray[1].x;
        curve[3] = pointArray[1].y;
        curve[4] = pointArray[2].x;
        curve[5] = pointArray[2].y;
        curve[6] = pointArray[3].x;
        curve[7] = pointArray[3].y;
    }

    private void saveSvgDocument() {
        try {
            xmlSerializer.endTag(null, "g");
            xmlSerializer.endTag(null, "svg");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            String dataWrite = writer.toString();
            // getBytes() encodes with the platform default charset.
            exportFileStream.write(dataWrite.getBytes());
            exportFileStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
