// Stand-in for the ink SDK's InkCanvas (no registry serves it): layers are bitmaps combined with PorterDuff modes
// (no GL); a canvas made on a SurfaceTexture shows its view layer there on invalidate().
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.rendering.EGLRenderingContext;

public class InkCanvas {
    private Surface surface;
    private Layer viewLayer, target;
    private RectF clip;
    private boolean disposed;

    public static InkCanvas create(SurfaceTexture surfaceTexture, EGLRenderingContext.EGLConfiguration configuration) {
        InkCanvas canvas = new InkCanvas();
        canvas.surface = new Surface(surfaceTexture);
        return canvas;
    }

    /** An offscreen canvas. */
    public static InkCanvas create(EGLRenderingContext.EGLConfiguration configuration) {
        return new InkCanvas();
    }

    public boolean isInitialized() {
        return !disposed;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        if (surface != null) surface.release();
    }

    public Layer createLayer(int width, int height) {
        return new Layer(width, height);
    }

    /** The layer invalidate() shows. */
    public Layer createViewLayer(int width, int height) {
        return viewLayer = new Layer(width, height);
    }

    public void clearLayer(Layer layer, int color) {
        layer.bitmap.eraseColor(color);
    }

    /** Replaces the layer's content with the bitmap scaled to it; the GL filter and wrap modes do not apply. */
    public void loadBitmap(Layer layer, Bitmap bitmap, int filter, int wrap) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        layer.canvas.drawBitmap(bitmap, null, new RectF(0, 0, layer.bitmap.getWidth(), layer.bitmap.getHeight()), paint);
    }

    /** Later clearColor and drawLayer calls draw into this layer, within area. */
    public void setTarget(Layer layer, WRect area) {
        target = layer;
        clip = new RectF(area.getX(), area.getY(), area.getX() + area.getWidth(), area.getY() + area.getHeight());
    }

    public void setTarget(Layer layer) {
        target = layer;
        clip = null;
    }

    public void clearColor(int color) {
        Canvas canvas = target.canvas;
        canvas.save();
        if (clip != null) canvas.clipRect(clip);
        canvas.drawColor(color, PorterDuff.Mode.SRC);
        canvas.restore();
    }

    public void drawLayer(Layer layer, BlendMode blendMode) {
        blend(layer, target, clip, blendMode);
    }

    static void blend(Layer source, Layer target, RectF clip, BlendMode blendMode) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(blendMode.mode));
        target.canvas.save();
        if (clip != null) target.canvas.clipRect(clip);
        target.canvas.drawBitmap(source.bitmap, 0, 0, paint);
        target.canvas.restore();
    }

    /** Shows the view layer on the surface, if there are both and the surface is valid. */
    public void invalidate() {
        if (surface == null || !surface.isValid() || viewLayer == null) return;
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(viewLayer.bitmap, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Copies width x height pixels of the layer from (x, y) into the bitmap at (destinationX, destinationY). */
    public void readPixels(Layer layer, Bitmap bitmap, int x, int y, int destinationX, int destinationY, int width, int height) {
        int[] pixels = new int[width * height];
        layer.bitmap.getPixels(pixels, 0, width, x, y, width, height);
        bitmap.setPixels(pixels, 0, width, destinationX, destinationY, width, height);
    }
}
