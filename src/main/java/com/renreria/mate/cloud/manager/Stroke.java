/*
 * One ink stroke in a cloud layer. It holds the point buffer with its stride and size, the width,
 * the start and end parameters, color, paint index and seed, blend mode, and bounds. It implements
 * Intersectable so manipulation code can test it against geometry through the points, stride and
 * segment bounds. Its fields are package-private, so code in this package can fill them directly,
 * and the copy constructor re-parents a stroke into another layer.
 */
package com.renreria.mate.cloud.manager;

import android.graphics.Path;
import android.graphics.RectF;

import com.renreria.cloud.models.CloudData;
import com.renreria.cloud.models.Payload;
import com.renreria.ink.manipulation.Intersectable;
import com.renreria.ink.rasterization.BlendMode;

import java.nio.FloatBuffer;

public class Stroke extends CloudData<Layer> implements Intersectable {

    FloatBuffer points;
    int stride;
    int pointsSize;
    float width;
    float startT;
    float endT;
    int color;
    /**
     * -1 means no paint index; hasSeed tests this field, not strokeSeed.
     */
    int paintIndex = -1;
    int strokeSeed = 0;
    BlendMode blendMode;
    RectF strokeBounds = new RectF();
    Path path;
    RectF pathBounds = new RectF();
    FloatBuffer segmentsBounds;
    int pointRatio;

    /**
     * Used by MateModelProvider for strokes that the cloud model fills in later.
     */
    Stroke(Layer parent) {
        super(parent);
    }

    Stroke(Stroke other, Layer parent) {
        this(parent);

        // Primitive values are copied. The points, segmentsBounds, strokeBounds and path objects
        // are shared by reference, so changing them through one stroke affects the other, while
        // pathBounds gets its own copy.
        this.color = other.color;
        this.stride = other.stride;
        this.pointsSize = other.pointsSize;
        this.paintIndex = other.paintIndex;
        this.strokeSeed = other.strokeSeed;
        this.width = other.width;
        this.startT = other.startT;
        this.endT = other.endT;
        this.blendMode = other.blendMode;

        this.points = other.points;
        this.segmentsBounds = other.segmentsBounds;
        this.strokeBounds = other.strokeBounds;

        this.path = other.path;
        this.pathBounds = other.getPathBounds();
        // The cloud data, point ratio and creation date are carried over so the copy matches the
        // original under its new parent.
        setCloudData(other.getData());
        setPointRatio(other.getPointRatio());
        setCreationDate(other.getCreationDate());
    }

    public Payload getId() {
        return super.getPayload();
    }

    @Override
    public int getPointRatio() {return super.getPointRatio(); }

    public int getStrokeSeed() {
        return strokeSeed;
    }

    @Override
    public int getStride() {
        return stride;
    }

    @Override
    public FloatBuffer getPoints() {
        return points;
    }

    @Override
    public int getSize() {
        return pointsSize;
    }

    public int getColor() {
        return color;
    }

    public int getPaintIndex() {
        return paintIndex;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getStartValue() {
        return startT;
    }

    @Override
    public float getEndValue() {
        return endT;
    }

    /**
     * Returns the same startT as getStartValue; getIntervalEnd likewise matches getEndValue.
     */
    public float getIntervalStart() {
        return startT;
    }

    public float getIntervalEnd() {
        return endT;
    }

    public Path getPath() {
        return path;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public boolean hasSeed() {
        return paintIndex > -1;
    }

    @Override
    public FloatBuffer getSegmentsBounds() {
        return segmentsBounds;
    }

    @Override
    public RectF getBounds() {
        return new RectF(strokeBounds);
    }

    public RectF getPathBounds() {
        return new RectF(pathBounds);
    }

}
