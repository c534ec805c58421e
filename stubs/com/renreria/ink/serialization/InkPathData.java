// Stand-in for the ink SDK's InkPathData (no registry serves it): one path with its paint data, as a WILL file holds it.
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.FloatBuffer;

public class InkPathData {
    private final FloatBuffer points;
    private final int size, stride, color, paintIndex, seed;
    private final float width, ts, tf;
    private final BlendMode blendMode;
    private final boolean hasSeed;

    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf, BlendMode blendMode) {
        this(points, size, stride, width, color, ts, tf, blendMode, -1, 0, false);
    }

    public InkPathData(FloatBuffer points, int size, int stride, float width, int color, float ts, float tf, BlendMode blendMode,
                       int paintIndex, int seed, boolean hasSeed) {
        this.points = points;
        this.size = size;
        this.stride = stride;
        this.width = width;
        this.color = color;
        this.ts = ts;
        this.tf = tf;
        this.blendMode = blendMode;
        this.paintIndex = paintIndex;
        this.seed = seed;
        this.hasSeed = hasSeed;
    }

    public void encode(InkEncoder encoder, int decimalPrecision) {
        encoder.encodePath(decimalPrecision, points, size, stride, width, color, ts, tf, blendMode, paintIndex, seed, hasSeed);
    }
}
