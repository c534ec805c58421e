// Stand-in for the ink SDK's PathBuilder (no registry serves it): turns input points into a Catmull-Rom path whose
// width (and alpha, if configured) follow a normalized input value; the subclasses supply pressure or speed.
package com.renreria.ink.path;

import android.graphics.RectF;

import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

public abstract class PathBuilder {
    public enum PropertyName {
        Width((byte) 1), Alpha((byte) 2);

        private final byte value;

        PropertyName(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum PropertyFunction {
        Power((byte) 0);

        private final byte value;

        PropertyFunction(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** Maps a normalized value v in [0, 1] to min + (max - min) * f(v), f = v^parameter, flipped as 1 - f. */
    private static class Property {
        boolean on, flip;
        float min, max, initial, last, parameter;

        float value(float v, PathUtils.Phase phase) {
            if (phase == PathUtils.Phase.BEGIN && !Float.isNaN(initial)) return initial;
            if (phase == PathUtils.Phase.END && !Float.isNaN(last)) return last;
            float f = (float) Math.pow(v, parameter);
            return min + (max - min) * (flip ? 1 - f : f);
        }
    }

    private final Property width = new Property(), alpha = new Property();
    private float normalizationMin = 0, normalizationMax = 1, movementThreshold;
    private FloatBuffer path = Utils.createNativeFloatBuffer(1024), part = Utils.createNativeFloatBuffer(8);
    private int pathSize, partSize, updateOffset, updateSize;
    protected float lastX, lastY;

    public static int calculateSegmentsCount(int size, int stride) {
        return Spline.segments(size, stride);
    }

    /** Bounds of segment i (the hull of its Bezier control points) grown by half the widest width and by scattering. */
    public static void calculateSegmentBounds(FloatBuffer points, int stride, float width, int segment, float scattering, RectF out) {
        int i = segment * stride;
        float x0 = points.get(i), y0 = points.get(i + 1), x1 = points.get(i + stride), y1 = points.get(i + stride + 1);
        float x2 = points.get(i + 2 * stride), y2 = points.get(i + 2 * stride + 1), x3 = points.get(i + 3 * stride), y3 = points.get(i + 3 * stride + 1);
        float c1x = x1 + (x2 - x0) / 6, c1y = y1 + (y2 - y0) / 6, c2x = x2 - (x3 - x1) / 6, c2y = y2 - (y3 - y1) / 6;
        float r = width;
        if (Float.isNaN(width)) {
            r = stride < 3 ? 1 : 0;
            for (int k = 0; k < 4 && stride > 2; k++) r = Math.max(r, points.get(i + k * stride + 2));
        }
        float grow = r / 2 + scattering;
        out.set(Math.min(Math.min(x1, x2), Math.min(c1x, c2x)) - grow, Math.min(Math.min(y1, y2), Math.min(c1y, c2y)) - grow,
                Math.max(Math.max(x1, x2), Math.max(c1x, c2x)) + grow, Math.max(Math.max(y1, y2), Math.max(c1y, c2y)) + grow);
    }

    /** initial/last replace the value of the first/last point unless NaN. */
    public void setPropertyConfig(PropertyName name, float min, float max, float initial, float last, PropertyFunction function, float parameter, boolean flip) {
        Property p = name == PropertyName.Width ? width : alpha;
        p.on = true;
        p.min = min;
        p.max = max;
        p.initial = initial;
        p.last = last;
        p.parameter = parameter;
        p.flip = flip;
    }

    /** Input values from min to max map to [0, 1]; others are clamped. */
    public void setNormalizationConfig(float min, float max) {
        normalizationMin = min;
        normalizationMax = max;
    }

    /** A MOVE point nearer than this to the last kept point is dropped. */
    public void setMovementThreshold(float movementThreshold) {
        this.movementThreshold = movementThreshold;
    }

    public int getStride() {
        return 2 + (width.on ? 1 : 0) + (alpha.on ? 1 : 0);
    }

    /**
     * Produces the path part for one input point: BEGIN starts a new path and, like END, writes its point twice (the
     * ends of a Catmull-Rom path); a MOVE within the movement threshold gives an empty part.
     */
    protected FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float value) {
        partSize = 0;
        if (phase == PathUtils.Phase.BEGIN) {
            pathSize = updateOffset = updateSize = 0;
        } else if (phase == PathUtils.Phase.UNKNOWN || phase == PathUtils.Phase.MOVE && Math.hypot(x - lastX, y - lastY) < movementThreshold) {
            return part;
        }
        lastX = x;
        lastY = y;
        float v = Math.min(1, Math.max(0, (value - normalizationMin) / (normalizationMax - normalizationMin)));
        int stride = getStride(), copies = phase == PathUtils.Phase.MOVE ? 1 : 2;
        if (part.capacity() < 2 * stride) part = Utils.createNativeFloatBuffer(2 * stride);
        for (int c = 0; c < copies; c++) {
            part.put(partSize++, x);
            part.put(partSize++, y);
            if (width.on) part.put(partSize++, width.value(v, phase));
            if (alpha.on) part.put(partSize++, alpha.value(v, phase));
        }
        return part;
    }

    /** Size in floats of the part the last addPoint produced. */
    public int getPathPartSize() {
        return partSize;
    }

    /** Appends size floats of a (smoothed) part to the path. */
    public void addPathPart(FloatBuffer points, int size) {
        if (path.capacity() < pathSize + size) {
            FloatBuffer grown = Utils.createNativeFloatBuffer(2 * (pathSize + size));
            Utils.copyFloatBuffer(path, grown, 0, 0, pathSize);
            path = grown;
        }
        updateOffset = Math.max(0, pathSize - 3 * getStride());
        Utils.copyFloatBuffer(points, path, 0, pathSize, size);
        pathSize += size;
        updateSize = pathSize - updateOffset;
    }

    public FloatBuffer getPathBuffer() {
        return path;
    }

    public int getPathSize() {
        return pathSize;
    }

    public void getCurrentPathChunk(PathChunk chunk) {
        chunk.points = path;
        chunk.stride = getStride();
        chunk.totalSize = pathSize;
        chunk.offset = updateOffset;
        chunk.size = updateSize;
    }
}
