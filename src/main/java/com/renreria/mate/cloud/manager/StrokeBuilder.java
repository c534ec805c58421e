/*
 * Collects stroke attributes through chained setters, either one at a time or copied from an
 * existing Stroke or an InkStroke. build() turns them into a new Stroke whose points are copied
 * through the builder's transformation, scale and starting offset. From those copied points it
 * then derives, in order, the segment bounds, the outline path and the encoded cloud bytes. The
 * static deserialize goes the other way: it decodes a stroke's stored bytes and then derives the
 * same bounds and path.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.renreria.cdlcore.InkStroke;
import com.renreria.ink.boundary.Boundary;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Iterator;

public class StrokeBuilder {

    public static final int DEFAULT_DECIMAL_PRECISION = 2;
    private static final float BOUNDARY_FLATTENING_TOLERANCE = 0.025f;

    private int color;
    private int stride;
    private int pointsSize;
    private float width;
    private float startT;
    private float endT;
    private float scale;
    private int paintIndex = -1;
    private int strokeSeed = 0;
    private int pointsOffset = 0;
    private FloatBuffer points;
    private BlendMode blendMode;
    private Layer parent;
    private Matrix transformation;
    private BoundaryBuilder boundaryBuilder;
    /**
     * While pointRatio and creationDate stay at -1 they are never passed to the Stroke, because
     * build() applies each of them only when it is positive.
     */
    private int pointRatio = -1;
    private long creationDate = -1;

    /**
     * These defaults give the full interval 0 to 1, no scaling and an identity matrix, so build()
     * copies points unchanged unless they are set.
     */
    public StrokeBuilder() {
        startT = 0;
        endT = 1;
        scale = 1;
        transformation = new Matrix();
        boundaryBuilder = new BoundaryBuilder();
        boundaryBuilder.setFlatteningTolerance(BOUNDARY_FLATTENING_TOLERANCE);
    }

    public StrokeBuilder setCreationDate(long date) {
        this.creationDate = date;
        return this;
    }

    public StrokeBuilder setPointRatio(int pointRatio) {
        this.pointRatio = pointRatio;
        return this;
    }

    /**
     * Index of the first float read from the source buffer. Each point is read at this offset plus
     * its position in the stride, while the Stroke's own buffer always starts at 0.
     */
    public StrokeBuilder setPointsOffset(int offset) {
        this.pointsOffset = offset;
        return this;
    }

    public StrokeBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public StrokeBuilder setStride(int stride) {
        this.stride = stride;
        return this;
    }

    public StrokeBuilder setPointsSize(int buffered) {
        this.pointsSize = buffered;
        return this;
    }

    public StrokeBuilder setPaintIndex(int paintIndex) {
        this.paintIndex = paintIndex;
        return this;
    }

    public StrokeBuilder setStrokeSeed(int seed) {
        this.strokeSeed = seed;
        return this;
    }

    public StrokeBuilder setWidth(float width) {
        this.width = width;
        return this;
    }

    public StrokeBuilder setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public StrokeBuilder setInterval(float startT, float endT) {
        this.startT = startT;
        this.endT = endT;
        return this;
    }

    public StrokeBuilder setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        return this;
    }

    public StrokeBuilder setPoints(FloatBuffer points) {
        this.points = points;
        return this;
    }

    public StrokeBuilder setParent(Layer parent) {
        this.parent = parent;
        return this;
    }

    /**
     * Copies the matrix values into the builder's own Matrix, so later changes to the caller's
     * matrix do not affect build().
     */
    public StrokeBuilder setTransformation(Matrix transformation) {
        this.transformation.set(transformation);
        return this;
    }

    /**
     * Uses the Stroke's points buffer as the source. Scale, transformation and points offset are
     * not copied and keep the builder's current values, so build() applies them again to these
     * points.
     */
    public StrokeBuilder setStroke(Stroke stroke) {
        this.parent = stroke.getParent();
        this.strokeSeed = stroke.strokeSeed;
        this.blendMode = stroke.blendMode;
        this.color = stroke.color;
        this.startT = stroke.startT;
        this.endT = stroke.endT;
        this.paintIndex = stroke.paintIndex;
        this.points = stroke.points;
        this.pointsSize = stroke.pointsSize;
        this.stride = stroke.stride;
        this.width = stroke.width;
        this.pointRatio = stroke.getPointRatio();
        this.creationDate = stroke.getCreationDate();
        return this;
    }

    /**
     * Color, paint index, seed and parent are not taken from the InkStroke and keep whatever the
     * builder already holds.
     */
    public StrokeBuilder setInkStroke(InkStroke inkStroke) {
        this.creationDate = inkStroke.getCreationTimestamp();
        this.blendMode = inkStroke.getBlendMode();
        this.startT = inkStroke.getStartValue();
        this.endT = inkStroke.getEndValue();
        this.points = inkStroke.getPoints();
        this.pointsSize = inkStroke.getSize();
        this.stride = inkStroke.getStride();
        this.width = inkStroke.getWidth();
        return this;
    }

    public Stroke build() {
        Stroke s = new Stroke(this.parent);
        s.color = this.color;
        s.stride = this.stride;
        s.pointsSize = this.pointsSize;
        s.paintIndex = this.paintIndex;
        s.strokeSeed = this.strokeSeed;
        s.width = this.width;
        s.startT = this.startT;
        s.endT = this.endT;
        s.blendMode = this.blendMode;
        // Points must be copied first, because bounds, path and serialized data are all computed
        // from the copied, transformed buffer. The cloud data therefore holds the transformed
        // coordinates.
        copyPoints(s, this.points, this.transformation, this.scale, pointsOffset);
        calculateBounds(s);
        calculatePath(s);
        s.setCloudData(serialize(s));
        if (this.creationDate > 0)
            s.setCreationDate(this.creationDate);
        if (this.pointRatio > 0)
            s.setPointRatio(this.pointRatio);

        return s;
    }

    /**
     * Rebuilds a stroke's fields from its stored bytes, which are copied into a little-endian
     * direct buffer for the decoder, and reads only the first encoded path. If that path fails to
     * decode, the stroke is left unchanged and false is returned. Points are copied with an
     * identity matrix, scale 1 and offset 0, so they stay exactly as decoded.
     */
    public static boolean deserialize(Stroke s) {
        boolean success = false;

        byte[] data = s.getData();
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        if (buffer != null) {
            buffer.put(data, 0, data.length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(0);
            InkDecoder inkDecoder = new InkDecoder(buffer);
            success = inkDecoder.decodeNextPath();
            if (success) {
                s.strokeSeed = inkDecoder.getDecodedRandomSeed();
                s.paintIndex = inkDecoder.getDecodedPaintIndex();
                s.color = inkDecoder.getDecodedPathIntColor();
                s.stride = inkDecoder.getDecodedPathStride();
                s.startT = inkDecoder.getDecodedPathTs();
                s.endT = inkDecoder.getDecodedPathTf();
                s.width = inkDecoder.getDecodedPathWidth();
                s.blendMode = inkDecoder.getDecodedBlendMode();
                s.pointsSize = inkDecoder.getDecodedPathSize();
                copyPoints(s, inkDecoder.getDecodedPathData(), new Matrix(), 1.0f, 0);
                calculateBounds(s);
                calculatePath(s);
            }
        }
        return success;
    }

    /**
     * A stroke counts as valid when it holds at least one float of point data.
     */
    public static boolean isStrokeValid(Stroke s) {
        return 0 != s.pointsSize;
    }

    /**
     * Encodes the stroke's current fields, including its already transformed points, and copies
     * the encoder's bytes into a new array. When the encoder reports zero bytes, an empty array is
     * returned.
     */
    private static byte[] serialize(Stroke s) {
        InkEncoder inkEncoder = new InkEncoder();
        inkEncoder.encodePath(
                2,
                s.getPoints(),
                s.getSize(),
                s.getStride(),
                s.getWidth(),
                s.getColor(),
                s.getStartValue(),
                s.getEndValue(),
                s.getBlendMode(),
                s.getPaintIndex(),
                s.getStrokeSeed(),
                s.hasSeed());

        ByteBuffer data = inkEncoder.getEncodedData();
        int dataSize = inkEncoder.getEncodedDataSizeInBytes();

        byte[] encodedData = new byte[dataSize];
        if (dataSize > 0) {
            data.position(0);
            data.get(encodedData, 0, dataSize);
        }

        return encodedData;
    }

    /**
     * Builds the stroke's outline from its points, width and interval, stores it as an Android
     * Path and caches its bounds in pathBounds. It needs copyPoints to have filled the points
     * buffer first.
     */
    private static void calculatePath(Stroke stroke) {
        BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
        boundaryBuilder.setFlatteningTolerance(BOUNDARY_FLATTENING_TOLERANCE);

        FloatBuffer points = stroke.getPoints();
        float startT = stroke.getIntervalStart();
        float endT = stroke.getIntervalEnd();
        int size = stroke.getSize();
        int stride = stroke.getStride();
        float width = stroke.getWidth();

        boundaryBuilder.addPath(points, size, stride, width, startT, endT);

        Boundary boundary = boundaryBuilder.getBoundary(true);
        stroke.path = createPath(boundary);
        stroke.path.computeBounds(stroke.pathBounds, true);
    }

    /**
     * Turns each boundary contour into a polyline: the first segment's start opens the contour
     * with moveTo, and every segment adds a line to its end point. For example, segments
     * (A,B),(B,C) become moveTo A, lineTo B, lineTo C. Contours are not closed explicitly, and the
     * class lock lets only one call run at a time.
     */
    private static synchronized Path createPath(Boundary boundary) {
        Path result = new Path();
        result.reset();

        Iterator contours = boundary.iterator();
        PointF tmp[] = new PointF[2];
        tmp[0] = new PointF();
        tmp[1] = new PointF();

        while (contours.hasNext()) {
            boolean first = true;
            Iterator<PointF[]> segments = ((Iterable<PointF[]>) contours.next()).iterator();

            while (segments.hasNext()) {
                PointF[] pair = segments.next();

                tmp[0].set(pair[0]);
                tmp[1].set(pair[1]);

                if (first) {
                    result.moveTo(tmp[0].x, tmp[0].y);
                    first = false;
                }

                result.lineTo(tmp[1].x, tmp[1].y);
            }
        }

        return result;
    }

    /**
     * Allocates a new buffer of pointsSize floats and fills it point by point. x and y are mapped
     * through the matrix, the third value is multiplied by scale, and any further values are
     * copied unchanged, so the stride must be at least 3. For example, pointsSize 12 and stride 4
     * give 3 points; the second point is read from offset+4 to offset+7 and written at 4 to 7.
     */
    private static void copyPoints(Stroke stroke, FloatBuffer points, Matrix m, float scale, int offset) {
        stroke.points = Utils.createNativeFloatBufferBySize(stroke.pointsSize);

        int k;
        points.position(offset);

        float p[] = new float[9];
        m.getValues(p);

        float value[] = new float[2];
        for (int i = 0; i < stroke.pointsSize / stroke.stride; i++) {
            final int index = stroke.stride * i;

            k = index + offset;
            value[0] = points.get(k);
            value[1] = points.get(k + 1);
            m.mapPoints(value);
            stroke.points.put(index, value[0]);
            stroke.points.put(index + 1, value[1]);

            k = index + offset + 2;
            stroke.points.put(index + 2, points.get(k) * scale);

            for (int j = 3; j < stroke.stride; j++) {
                k = index + offset + j;
                stroke.points.put(index + j, points.get(k));
            }
        }
    }

    /**
     * Computes each segment's bounds with PathBuilder from the copied points and the width, stores
     * them in order in segmentsBounds and unites them into strokeBounds. It reads stroke.points
     * directly, so it must run after copyPoints.
     */
    private static void calculateBounds(Stroke stroke) {
        RectF b = new RectF();
        RectF bounds = new RectF();

        Utils.invalidateRectF(bounds);

        int segmentsCount = PathBuilder.calculateSegmentsCount(stroke.pointsSize, stroke.stride);
        // four floats per segment: left, top, width, height
        FloatBuffer segmentsBounds = Utils.createNativeFloatBuffer(segmentsCount * 4);
        segmentsBounds.position(0);

        for (int i = 0; i < segmentsCount; i++) {
            PathBuilder.calculateSegmentBounds(stroke.points, stroke.stride, stroke.width, i, 0.0f, b);

            segmentsBounds.put(b.left);
            segmentsBounds.put(b.top);
            segmentsBounds.put(b.width());
            segmentsBounds.put(b.height());

            Utils.uniteWith(bounds, b);
        }

        stroke.strokeBounds = bounds;
        stroke.segmentsBounds = segmentsBounds;
    }
}
