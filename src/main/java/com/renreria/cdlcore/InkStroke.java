/*
 * Holds one device stroke as a flat float array of control points, together with width, colour,
 * tool, blend mode and the start/end interval, and exposes them through the Intersectable getters.
 * Points arrive through setPath, setPoints or copyPoints. calculateBounds then derives per-segment
 * rectangles and the overall bounds, and calculateBezierPath builds an outline path through a
 * supplied BoundaryBuilder. Both read size, stride, width and the interval, so those must be set
 * first. segmentsBounds, bounds and bezierPath are transient, so Java serialisation does not write
 * them and they must be recomputed.
 */
package com.renreria.cdlcore;

import android.graphics.Path;
import android.graphics.RectF;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.manipulation.Intersectable;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Class representing a stroke generated on the device
 */
public class InkStroke extends InkNode implements Intersectable {

    private float startT = 0.0f;
    private float endT = 1.0f;
    private float width;
    private int size;
    private int stride;
    private float pts[];
    private transient FloatBuffer segmentsBounds;
    private transient RectF bounds = new RectF();
    private ToolType toolType = ToolType.UNKNOWN;
    private BlendMode blendMode = BlendMode.BLENDMODE_NORMAL;
    private transient Path bezierPath;
    private int color;
    private RawPoint[] rawPoints;


    /**
     * Copies totalPointsSize floats from the chunk into a new array. The chunk's buffer is rewound
     * first, so the copy starts at index 0 whatever its current position. Width and interval are
     * left unchanged.
     */
    public void setPath(PathChunk incomingStroke) {
        this.stride = incomingStroke.stride();
        this.size = incomingStroke.totalPointsSize();
        pts = new float[size];
        ((Buffer) incomingStroke.points()).rewind();
        incomingStroke.points().get(pts);
    }

    private PenId penId;

    public PenId getPenId() {
        return penId;
    }

    public void setPenId(PenId penId) {
        this.penId = penId;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Wraps the stored array without copying, so writes through the returned buffer change this
     * stroke's points. Each call returns a fresh buffer positioned at 0.
     */
    @Override
    public FloatBuffer getPoints() {
        FloatBuffer result = FloatBuffer.wrap(pts);
        ((Buffer) result).rewind();
        return result;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getStride() {
        return stride;
    }

    @Override
    public FloatBuffer getSegmentsBounds() {
        return segmentsBounds;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    @Override
    public float getStartValue() {
        return startT;
    }

    @Override
    public float getEndValue() {
        return endT;
    }

    public void setInterval(float start, float end) {
        this.startT = start;
        this.endT = end;
    }

    public RawPoint[] getRawPoints() {
        return rawPoints;
    }

    public void setRawPoints(RawPoint[] rawPoints) {
        this.rawPoints = rawPoints;
    }

    public Path getBezierPath() {
        return this.bezierPath;
    }

    public void setBezierPath(Path bezierPath) {
        this.bezierPath = bezierPath;
    }

    public void setPoints(FloatBuffer points){
        // Copies every float of the buffer up to its limit; for example, limit 400 gives 400
        // floats. size and stride are not changed here and must be set separately.
        this.pts = new float[points.limit()];
        ((Buffer) points).rewind();
        points.get(this.pts);
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Uses the first raw point's timestamp, or 0 when rawPoints is null or empty.
     */
    public long getCreationTimestamp() {
        if (this.rawPoints != null && this.rawPoints.length > 0)
            return this.rawPoints[0].timestampInMillis;
        return 0L;
    }

    /**
     * Passes the points, size, stride, width and start/end interval to the caller's builder, then
     * replaces bezierPath with the path of the boundary it returns.
     */
    public void calculateBezierPath(BoundaryBuilder boundaryBuilder){
        boundaryBuilder.addPath(this.getPoints(), this.size, this.stride, this.width, this.startT, this.endT);
        this.bezierPath = boundaryBuilder.getBoundary(true).createPath();
    }

    /**
     * Each segment adds four floats (left, top, width, height), so 10 segments need a 40-float
     * native buffer. bounds is invalidated, then united with every segment rectangle, so it ends
     * up enclosing them all. With zero segments it stays as invalidateRectF left it.
     */
    public void calculateBounds(){
        RectF rect = new RectF();
        Utils.invalidateRectF(this.bounds);
        int count = PathBuilder.calculateSegmentsCount(size, stride);
        FloatBuffer segmentsBounds = Utils.createNativeFloatBuffer(count * 4);
        ((Buffer) segmentsBounds).position(0);

        // The count is recomputed on each pass from the same size and stride, so it equals count.
        // getPoints() wraps the array anew for each segment.
        for (int i = 0; i < PathBuilder.calculateSegmentsCount(this.size, this.stride); ++i) {
            PathBuilder.calculateSegmentBounds(this.getPoints(), this.getStride(), this.getWidth(), i, 0.0f, rect);
            segmentsBounds.put(rect.left);
            segmentsBounds.put(rect.top);
            segmentsBounds.put(rect.width());
            segmentsBounds.put(rect.height());
            Utils.uniteWith(this.bounds, rect);
        }
        // The buffer is stored once filled, with its position left at count*4, not rewound.
        this.segmentsBounds = segmentsBounds;
    }

    /**
     * Sets size to newSize, then routes newSize floats of newPts, selected through offset, via a
     * temporary native-order direct buffer into a fresh pts array. Stride and the interval are
     * kept.
     */
    public void copyPoints(FloatBuffer newPts, int offset, int newSize) {

        this.size = newSize;

        // Uses 4 bytes per float, so newSize 24 allocates 96 bytes.
        FloatBuffer ptsNative = ByteBuffer.allocateDirect(this.size * 4 /*sizeof Float*/).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Utils.copyFloatBuffer(newPts, ptsNative, offset, 0, newSize);
        pts = new float[size];
        ((Buffer) ptsNative).rewind();
        ptsNative.get(pts);
    }
}
