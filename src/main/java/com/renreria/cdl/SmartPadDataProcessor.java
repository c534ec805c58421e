/*
 * Holds one document under construction at a time: the constructor and notifyNewDocument start it
 * with one empty layer, addPoint builds strokes into the current layer, and getDocument hands the
 * document out. Matrix, tool, layer and document changes only affect strokes that end after them.
 */
package com.renreria.cdl;

import android.graphics.Matrix;

import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkGroup;
import com.renreria.cdlcore.InkStroke;
import com.renreria.cdlcore.PenId;
import com.renreria.cdlcore.RawPoint;
import com.renreria.cdlcore.ToolType;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.PathPointPhase;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Turns the points a pad reports into ink. Each point is mapped through the transformation matrix
 * and added to a path of x, y, width triples whose width follows the pressure. A finished stroke is
 * added to the current layer group of the current document.
 */
class SmartPadDataProcessor {

    private static final float MIN_WIDTH = 1f;
    private static final float MAX_WIDTH = 2.5f;

    private final PressurePathBuilder pathBuilder = new PressurePathBuilder();
    private final PathChunk currentPath = new PathChunk();
    private final ArrayList<RawPoint> rawPoints = new ArrayList<>();
    private final float[] point = new float[2];
    private Matrix transformationMatrix = new Matrix();
    private InkDocument document;
    private InkGroup layer;
    private InkStroke currentStroke;
    private ToolType toolType = ToolType.UNKNOWN;
    private PenId penId;

    /**
     * The pressure range depends on the pad family: 8192 levels for VIPER, 1024 for the others.
     */
    SmartPadDataProcessor(DeviceType deviceType) {
        pathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, MIN_WIDTH, MAX_WIDTH, Float.NaN, Float.NaN, PathBuilder.PropertyFunction.Power, 1f, false);
        pathBuilder.setNormalizationConfig(0f, deviceType == DeviceType.VIPER ? 8191f : 1023f);
        notifyNewDocument();
    }

    void setTransformationMatrix(Matrix transformationMatrix) {
        this.transformationMatrix = transformationMatrix;
    }

    void notifyNewDocument() {
        document = new InkDocument();
        // Clearing the layer forces notifyNewLayerCreated to add a group, so a new document starts
        // with exactly one empty layer.
        layer = null;
        notifyNewLayerCreated();
    }

    /**
     * Starts a new layer group, unless the current one has no strokes yet.
     */
    void notifyNewLayerCreated() {
        // Calling this twice with no stroke ended in between adds one group, not two.
        if (layer == null || !layer.isEmpty()) {
            layer = new InkGroup();
            document.getRoot().add(layer);
        }
    }

    void setToolType(ToolType toolType, PenId penId) {
        this.toolType = toolType;
        this.penId = penId;
    }

    void addPoint(int x, int y, int pressure, PathPointPhase phase, long timestamp) {
        PathUtils.Phase pathPhase = phase == PathPointPhase.BEGIN ? PathUtils.Phase.BEGIN : phase == PathPointPhase.END ? PathUtils.Phase.END : PathUtils.Phase.MOVE;
        if (pathPhase == PathUtils.Phase.BEGIN) {
            // Raw points are kept per stroke: BEGIN drops the previous stroke's points.
            rawPoints.clear();
        }
        rawPoints.add(new RawPoint(x, y, pressure, timestamp));
        point[0] = x;
        point[1] = y;
        // Only the path is mapped; rawPoints keeps device coordinates, and mapPoints writes its
        // result back into the shared point array.
        transformationMatrix.mapPoints(point);
        // Pressure goes to the builder unmapped, normalized over 0..1023 or 0..8191 into a width
        // between MIN_WIDTH and MAX_WIDTH.
        FloatBuffer part = pathBuilder.addPoint(pathPhase, point[0], point[1], pressure);
        if (pathBuilder.getPathPartSize() > 0) {
            pathBuilder.addPathPart(part, pathBuilder.getPathPartSize());
        }
        pathBuilder.getCurrentPathChunk(currentPath);
        if (pathPhase == PathUtils.Phase.END) {
            currentStroke = new InkStroke();
            currentStroke.setPath(currentPath);
            currentStroke.setWidth(Float.NaN);
            currentStroke.setToolType(toolType);
            currentStroke.setPenId(penId);
            // toArray copies, so clearing rawPoints at the next BEGIN leaves this stroke's points
            // intact.
            currentStroke.setRawPoints(rawPoints.toArray(new RawPoint[0]));
            layer.add(currentStroke);
        }
    }

    void setDocumentCreationDate(long creationDate) {
        document.setCreationTimestamp(creationDate);
    }

    InkDocument getDocument() {
        return document;
    }

    PathChunk getCurrentPath() {
        // The same final PathChunk object is returned every time and refilled by each addPoint
        // call.
        return currentPath;
    }

    InkStroke getCurrentStroke() {
        // The last finished stroke, or null before the first END; a new BEGIN does not clear it.
        return currentStroke;
    }
}
