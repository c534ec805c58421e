/*
 * Draws decoded strokes as paths onto a Bitmap or a given Canvas, mapping each one through a
 * shared transformation Matrix and clipping to a canvas rectangle. The setters copy their inputs
 * and return this so calls can be chained, but setStrokes returns null instead when decoding
 * fails. A stroke whose transformed bounds miss the clip rectangle is skipped before its path is
 * transformed.
 */
package com.renreria.mate.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.tools.ToolsConfig;
import com.renreria.mate.util.StrokeUtils;

import java.util.ArrayList;
import java.util.List;

public class VectorRenderer implements Renderer
{
    private Matrix transformation = new Matrix();
    private Paint paint = ToolsConfig.getStrokePathPaint();
    /**
     * Reused as the output of every path transform instead of allocating a new Path per stroke.
     */
    private Path renderedPath = new Path();
    private RectF transformedPathBounds = new RectF();
    private RectF canvasRect = new RectF();
    private Bitmap bitmap;
    private List<Stroke> strokes = new ArrayList<>();

    public VectorRenderer()
    {
        // do nothing
    }

    /**
     * The clip rectangle starts as the whole bitmap, and setClipRect can override it.
     */
    public VectorRenderer(Bitmap bitmap)
    {
        this();
        this.bitmap = bitmap;
        canvasRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public VectorRenderer setTransformation(Matrix transformation)
    {
        this.transformation.set(transformation);
        return this;
    }

    public VectorRenderer setStrokes(List<Stroke> strokes)
    {
        // Decoding must succeed before the list is replaced; on failure the previous strokes stay
        // and the chain yields null.
        if (!StrokeUtils.decodeStrokes(strokes))
            return null;

        this.strokes.clear();
        this.strokes.addAll(strokes);

        return this;
    }

    public VectorRenderer setClipRect(RectF rectF)
    {
        canvasRect.set(rectF);
        return this;
    }

    public RectF getCanvasRect()
    {
        return canvasRect;
    }

    @Override
    public void render()
    {
        // A recycled bitmap cannot be drawn on, so rendering is skipped without notice.
        if (bitmap != null && !bitmap.isRecycled())
            render(new Canvas(bitmap));
    }

    public void render(Canvas canvas)
    {
        // save/restore keeps the clip from carrying over to whoever owns the canvas.
        canvas.save();
        canvas.clipRect(canvasRect);
        for (Stroke stroke : strokes)
            drawStroke(canvas, stroke, transformation, canvasRect);
        canvas.restore();
    }

    private void drawStroke(Canvas canvas, Stroke stroke, Matrix m, RectF cull)
    {
        Path path = stroke.getPath();
        m.mapRect(transformedPathBounds, stroke.getBounds());

        if (RectF.intersects(cull, transformedPathBounds))
        {
            path.transform(m, renderedPath);
            paint.setColor(stroke.getColor());
            canvas.drawPath(renderedPath, paint);
        }
    }
}
