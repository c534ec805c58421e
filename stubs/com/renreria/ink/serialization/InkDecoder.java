// Stand-in for the ink SDK's InkDecoder (no registry serves it): reads the path records InkEncoder writes, one at a
// time from the buffer's position; it stops at the end or at bytes that are not such a record.
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class InkDecoder {
    private final ByteBuffer data;
    private int color, paintIndex, seed, stride, size;
    private float width, ts, tf;
    private BlendMode blendMode;
    private FloatBuffer points;

    public InkDecoder(ByteBuffer data) {
        this.data = data == null ? null : data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean decodeNextPath() {
        if (data == null || data.remaining() < InkEncoder.HEADER || data.getInt(data.position()) != InkEncoder.MAGIC) return false;
        int start = data.position();
        data.position(start + 7);
        int blend = data.get();
        color = data.getInt();
        width = data.getFloat();
        ts = data.getFloat();
        tf = data.getFloat();
        paintIndex = data.getInt();
        seed = data.getInt();
        stride = data.getInt();
        size = data.getInt();
        if (size < 0 || data.remaining() < 4L * size) {
            data.position(start);
            return false;
        }
        blendMode = blend < 0 ? null : BlendMode.values()[blend];
        points = Utils.createNativeFloatBuffer(size);
        for (int i = 0; i < size; i++) points.put(i, data.getFloat());
        return true;
    }

    public FloatBuffer getDecodedPathData() {
        return points;
    }

    public int getDecodedPathSize() {
        return size;
    }

    public int getDecodedPathStride() {
        return stride;
    }

    public float getDecodedPathWidth() {
        return width;
    }

    public int getDecodedPathIntColor() {
        return color;
    }

    public float getDecodedPathTs() {
        return ts;
    }

    public float getDecodedPathTf() {
        return tf;
    }

    public BlendMode getDecodedBlendMode() {
        return blendMode;
    }

    public int getDecodedPaintIndex() {
        return paintIndex;
    }

    public int getDecodedRandomSeed() {
        return seed;
    }
}
