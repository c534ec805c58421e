package com.renreria.mate.model;

import android.graphics.Matrix;
import android.net.Uri;

import com.renreria.ink.serialization.InkDecoder;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.ink.utils.Utils;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

/**
 * Stroke serializer class
 */
public class StrokeSerializer {

    /**
     * This is the number of decimal places the encoder keeps for stroke values.
     */
    public static final int DEFAULT_DECIMAL_PRECISION = 2;

    private int decimalPrecision;

    /**
     * Create new StrokeSerializer
     * @param decimalPrecision decimal precision to encode
     */
    public StrokeSerializer(int decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
    }

    /**
     * Create new StrokeSerializer with 2 decimal precision ({@link StrokeSerializer#DEFAULT_DECIMAL_PRECISION}) by default.
     */
    public StrokeSerializer() {
        this(DEFAULT_DECIMAL_PRECISION);
    }

    /**
     * Serialize stroke to buffer (saved inside Stroke structure)
     * @param stroke stroke to serialize
     */
    public void serialize(Stroke stroke) {
        // Encode the stroke
        InkEncoder inkEncoder = new InkEncoder();
        inkEncoder.encodePath(
                decimalPrecision,
                stroke.getPoints(),
                stroke.getSize(),
                stroke.getStride(),
                stroke.getWidth(),
                stroke.getColor(),
                stroke.getStartValue(),
                stroke.getEndValue(),
                stroke.getBlendMode(),
                stroke.getPaintIndex(),
                stroke.getStrokeSeed(),
                stroke.hasSeed() // Tell the pathEncoder that we have passed a seed to the builder
        );

        // The encoded data is copied into a separately sized array, and only sizeInBytes bytes are
        // taken from the buffer. With a size of 0, the stroke gets an empty array.
        ByteBuffer dataBuf = inkEncoder.getEncodedData();

        int sizeInBytes = inkEncoder.getEncodedDataSizeInBytes();
        byte[] vectorData = new byte[sizeInBytes];
        if (sizeInBytes > 0) {
            // The read starts at 0, whatever position the encoder left the buffer at.
            dataBuf.position(0);
            dataBuf.get(vectorData, 0, sizeInBytes);
        }

        stroke.setCloudData(vectorData);
    }

    /**
     * Deserialize stroke
     * @param bb buffer to deserialize
     * @param layer parent layer
     * @return Stroke list containing all the strokes in the buffer
     */
    public List<Stroke> deserialize(ByteBuffer bb, Layer layer) {
        // new Matrix() is the identity, so the stroke points keep their encoded coordinates.
        return deserialize(bb, layer, new Matrix());
    }

    /**
     * Deserialize stroke
     * @param bb buffer to deserialize
     * @param layer parent layer
     * @param transformation transformation to be applied to the deserialized stroke
     * @return Stroke list containing all the strokes in the buffer
     */
    public List<Stroke> deserialize(ByteBuffer bb, Layer layer, Matrix transformation) {
        InkDecoder decoder = new InkDecoder(bb);
        List<Stroke> strokes = new LinkedList<>();

        // One stroke is made per decoded path, in buffer order. A buffer with no paths gives an
        // empty list.
        while (decoder.decodeNextPath()) {
            Stroke stroke = new StrokeBuilder()
                    .setParent(layer)
                    .setInterval(decoder.getDecodedPathTs(), decoder.getDecodedPathTf())
                    .setPaintIndex(decoder.getDecodedPaintIndex())
                    .setBlendMode(decoder.getDecodedBlendMode())
                    .setColor(decoder.getDecodedPathIntColor())
                    .setWidth(decoder.getDecodedPathWidth())
                    .setStride(decoder.getDecodedPathStride())
                    .setStrokeSeed(decoder.getDecodedRandomSeed())
                    .setPointsSize(decoder.getDecodedPathSize())
                    .setPoints(decoder.getDecodedPathData())
                    .setTransformation(transformation)
                    .build();

            strokes.add(stroke);
        }

        return strokes;
    }

    /**
     * Deserialize stroke
     * @param uri uri to the page file
     * @param layer parent layer
     * @return Stroke list containing all the strokes in the buffer
     */
    public List<Stroke> deserialize(Uri uri, Layer layer) {
        ByteBuffer bb = Utils.loadBinaryFile(uri);
        // If the load returns null, no order or position can be set, and the null buffer is passed
        // on to the decoder.
        if (bb != null) {
            configureBuffer(bb);
        }
        return deserialize(bb, layer);
    }

    /**
     * Deserialize stroke
     * @param vectorData buffer
     * @param layer parent layer
     * @param transformation transformation to be applied to the deserialized stroke
     * @return Stroke list containing all the strokes in the buffer
     */
    public List<Stroke> deserialize(byte[] vectorData, Layer layer, Matrix transformation) {
        // Both decoding entry points use little-endian order. Without the order call, a new buffer
        // would default to big-endian.
        ByteBuffer bb = ByteBuffer.allocateDirect(vectorData.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(vectorData);
        // put() moves the position to the end, so it has to be rewound or the decoder would find
        // nothing left to read.
        bb.position(0);
        return deserialize(bb, layer, transformation);
    }

    private void configureBuffer(ByteBuffer mSketchBuffer) {
        mSketchBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mSketchBuffer.position(0);
    }
}
