// Stand-in for the ink SDK's Utils (no registry serves it): direct buffers, rectangle unions and small path helpers.
package com.renreria.ink.utils;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Utils {
    private Utils() {
    }

    /** A direct float buffer in native byte order holding size floats. */
    public static FloatBuffer createNativeFloatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static FloatBuffer createNativeFloatBufferBySize(int size) {
        return createNativeFloatBuffer(size);
    }

    /** A new direct buffer with size floats copied from source, starting at offset. */
    public static FloatBuffer createNativeFloatBuffer(FloatBuffer source, int offset, int size) {
        FloatBuffer result = createNativeFloatBuffer(size);
        copyFloatBuffer(source, result, offset, 0, size);
        return result;
    }

    public static ByteBuffer createNativeByteBuffer(byte[] bytes) {
        ByteBuffer result = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        result.put(bytes).position(0);
        return result;
    }

    /** Copies by absolute index; neither position moves. */
    public static void copyFloatBuffer(FloatBuffer source, FloatBuffer destination, int sourceOffset, int destinationOffset, int size) {
        for (int i = 0; i < size; i++) destination.put(destinationOffset + i, source.get(sourceOffset + i));
    }

    /** Makes the rect the identity of uniteWith: any union with it gives the other rect. */
    public static void invalidateRectF(RectF rect) {
        rect.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public static void uniteWith(RectF rect, RectF other) {
        rect.set(Math.min(rect.left, other.left), Math.min(rect.top, other.top), Math.max(rect.right, other.right), Math.max(rect.bottom, other.bottom));
    }

    public static float getFloatBufferPointValue(FloatBuffer buffer, int offset, int point, int stride, int channel) {
        return buffer.get(offset + point * stride + channel);
    }

    public static boolean isPointInsideClosedPath(Path path, float x, float y) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(path, new Region((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
        return region.contains((int) x, (int) y);
    }

    /** The whole file the uri names, or null when it cannot be read. */
    public static ByteBuffer loadBinaryFile(Uri uri) {
        File file = new File(uri.getPath());
        try (FileInputStream in = new FileInputStream(file)) {
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) file.length());
            while (buffer.hasRemaining() && in.getChannel().read(buffer) >= 0) ;
            buffer.position(0);
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }
}
