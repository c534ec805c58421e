// Stand-in for the ink SDK's InkEncoder (no registry serves it): appends paths to a byte stream that InkDecoder reads.
// Each path is one little-endian record:
//   int   magic 0x504B4E49 ("INKP")     byte version (1)   byte decimal precision   byte flags (1 = has seed)
//   byte  blend mode (BlendMode ordinal, -1 for none)   int color   float width   float ts   float tf
//   int   paint index   int seed   int stride   int size (floats)   size x float points
// Values are stored exactly (the precision is only recorded), so a decoded path equals the encoded one.
package com.renreria.ink.serialization;

import com.renreria.ink.rasterization.BlendMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class InkEncoder {
    static final int MAGIC = 0x504B4E49, HEADER = 40;

    private ByteBuffer data = ByteBuffer.allocateDirect(1024).order(ByteOrder.LITTLE_ENDIAN);
    private int size;

    public void encodePath(int decimalPrecision, FloatBuffer points, int pointsSize, int stride, float width, int color, float ts, float tf,
                           BlendMode blendMode, int paintIndex, int seed, boolean hasSeed) {
        int needed = size + HEADER + 4 * pointsSize;
        if (data.capacity() < needed) {
            ByteBuffer grown = ByteBuffer.allocateDirect(2 * needed).order(ByteOrder.LITTLE_ENDIAN);
            data.position(0).limit(size);
            grown.put(data);
            data = grown;
        }
        data.limit(data.capacity()).position(size);
        data.putInt(MAGIC).put((byte) 1).put((byte) decimalPrecision).put((byte) (hasSeed ? 1 : 0))
                .put((byte) (blendMode == null ? -1 : blendMode.ordinal())).putInt(color).putFloat(width).putFloat(ts).putFloat(tf)
                .putInt(paintIndex).putInt(seed).putInt(stride).putInt(pointsSize);
        for (int i = 0; i < pointsSize; i++) data.putFloat(points.get(i));
        size = data.position();
    }

    /** The encoded bytes are the first getEncodedDataSizeInBytes() of this buffer. */
    public ByteBuffer getEncodedData() {
        return data;
    }

    public int getEncodedDataSizeInBytes() {
        return size;
    }
}
