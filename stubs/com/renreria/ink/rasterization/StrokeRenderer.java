// Stand-in for the ink SDK's StrokeRenderer (no registry serves it): draws a stroke into its own layer as discs along
// the path joined by their tangent quads (one path, filled with the paint's colour replacing what is there, so a
// translucent stroke stays even), then blends that layer into a target.
package com.renreria.ink.rasterization;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.Spline;

import java.nio.FloatBuffer;

public class StrokeRenderer {
    private final Layer strokeLayer;
    private StrokePaint strokePaint;
    private final WRect updatedArea = new WRect();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean disposed;

    /** The second layer (preliminary strokes in the SDK) is not needed here. */
    public StrokeRenderer(InkCanvas canvas, StrokePaint strokePaint, Layer strokeLayer, Layer preliminaryLayer) {
        this.strokeLayer = strokeLayer;
        this.strokePaint = strokePaint;
        fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public StrokeRenderer(InkCanvas canvas, StrokePaint strokePaint, int width, int height) {
        this(canvas, strokePaint, canvas.createLayer(width, height), null);
    }

    public void setStrokePaint(StrokePaint strokePaint) {
        this.strokePaint = strokePaint;
    }

    /** Seeds vary particle brushes; a solid colour brush draws the same either way. */
    public void setSeed(int seed) {
    }

    public void setUseSeed(boolean useSeed) {
    }

    /** Clears the stroke layer for a new stroke. */
    public void reset() {
        strokeLayer.bitmap.eraseColor(0);
        setArea(new RectF());
    }

    /** Draws the chunk's latest update. */
    public void drawPath(PathChunk chunk, boolean endStroke) {
        drawPoints(chunk.points(), chunk.offset(), chunk.size(), chunk.stride(), endStroke);
    }

    /** Draws the chunk's whole path (or its latest update) from ts to tf. */
    public void drawPath(PathChunk chunk, float ts, float tf, boolean wholePath, boolean endStroke) {
        drawPoints(chunk.points(), wholePath ? 0 : chunk.offset(), wholePath ? chunk.totalPointsSize() : chunk.size(), chunk.stride(), ts, tf, endStroke);
    }

    public void drawPoints(FloatBuffer points, int offset, int size, int stride, boolean endStroke) {
        drawPoints(points, offset, size, stride, 0, 1, endStroke);
    }

    /** Adds the path to the stroke layer; getStrokeUpdatedArea() then covers what it drew. */
    public void drawPoints(FloatBuffer points, int offset, int size, int stride, float ts, float tf, boolean endStroke) {
        float[] s = Spline.sample(points, offset, size, stride, strokePaint.getWidth(), ts, tf, 2);
        Path path = new Path();
        for (int k = 0; k < s.length; k += 3) {
            path.addCircle(s[k], s[k + 1], s[k + 2], Path.Direction.CW);
            if (k == 0) continue;
            float ax = s[k - 3], ay = s[k - 2], ar = s[k - 1], bx = s[k], by = s[k + 1], br = s[k + 2];
            float length = (float) Math.hypot(bx - ax, by - ay);
            if (length <= Math.abs(ar - br)) continue;
            // Unit normals to the two outer tangents: (d * sin, +-perp(d) * cos) with sin = (ar - br) / length.
            float dx = (bx - ax) / length, dy = (by - ay) / length, sin = (ar - br) / length, cos = (float) Math.sqrt(1 - sin * sin);
            float lx = sin * dx - cos * dy, ly = sin * dy + cos * dx, rx = sin * dx + cos * dy, ry = sin * dy - cos * dx;
            path.moveTo(ax + ar * rx, ay + ar * ry);
            path.lineTo(bx + br * rx, by + br * ry);
            path.lineTo(bx + br * lx, by + br * ly);
            path.lineTo(ax + ar * lx, ay + ar * ly);
            path.close();
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        if (s.length > 0) bounds.inset(-2, -2);
        fill.setColor(strokePaint.getColor());
        strokeLayer.canvas.drawPath(path, fill);
        setArea(bounds);
    }

    private void setArea(RectF bounds) {
        updatedArea.setX((float) Math.floor(bounds.left));
        updatedArea.setY((float) Math.floor(bounds.top));
        updatedArea.setWidth((float) Math.ceil(bounds.right) - updatedArea.getX());
        updatedArea.setHeight((float) Math.ceil(bounds.bottom) - updatedArea.getY());
    }

    /** The area the last draw changed, in layer pixels; callers may narrow it before blendStrokeUpdatedArea. */
    public WRect getStrokeUpdatedArea() {
        return updatedArea;
    }

    public void blendStroke(Layer target, BlendMode blendMode) {
        InkCanvas.blend(strokeLayer, target, null, blendMode);
    }

    public void blendStrokeUpdatedArea(Layer target, BlendMode blendMode) {
        InkCanvas.blend(strokeLayer, target, new RectF(updatedArea.getX(), updatedArea.getY(),
                updatedArea.getX() + updatedArea.getWidth(), updatedArea.getY() + updatedArea.getHeight()), blendMode);
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
