/*
 * Renders stored strokes into an offscreen GL canvas and reads the result into a Bitmap. init must
 * be called first: it creates the canvas, both layers and the renderer at a fixed size. renderNote
 * or renderStrokeData then add strokes into strokeLayer, each mapped through the given matrix.
 * getDrawingImage lays them over a background color and copies the pixels out, and dispose
 * releases the GL objects.
 */
package com.renreria.mate.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.rendering.EGLRenderingContext;
import com.renreria.ink.utils.Utils;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.tools.PaintConfig;
import com.renreria.mate.tools.ToolsConfig;
import com.renreria.mate.util.StrokeUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.List;

public class OffscreenCanvas {

    private static final boolean DEBUG = false;
    private static final String TAG = "OffscreenCanvas";

    private int layerWidth;
    private int layerHeight;

    private StrokeRenderer strokeRenderer;
    private InkCanvas inkCanvas;

    private Layer currentFrameLayer;
    private Layer strokeLayer;
    private StrokePaint strokePaint;
    private PaintConfig paintConfig = ToolsConfig.getPaintConfig();
    private Context context;

    private FloatBuffer transformedPoints;

    public OffscreenCanvas(Context context){
        this.context = context;
    }

    public void init(int width, int height) {

        layerWidth = width;
        layerHeight = height;

        inkCanvas = InkCanvas.create(new EGLRenderingContext.EGLConfiguration(8,8,8,8,8,8));

        strokeLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        currentFrameLayer = inkCanvas.createLayer(layerWidth, layerHeight);
        initPaint();
        // This renderer is built from a width and height rather than from layers supplied by the
        // caller.
        strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, layerWidth, layerHeight);
    }

    private void initPaint() {
        strokePaint = new StrokePaint();
        paintConfig.createBrush();
        paintConfig.configure(strokePaint);
    }

    public void renderNote(Note note, Matrix transformation){
        List<Stroke> strokes = StrokeUtils.getStrokes(note.getLayers());
        renderStrokeData(strokes, transformation);
    }

    public void getDrawingImage(Bitmap noteImage, int bgColor) {
        //get rendered bitmap
        inkCanvas.setTarget(currentFrameLayer);
        // Clearing to bgColor on each call keeps earlier images from building up in
        // currentFrameLayer.
        inkCanvas.clearColor(bgColor);
        inkCanvas.drawLayer(strokeLayer, BlendMode.BLENDMODE_NORMAL);
        inkCanvas.invalidate();
        // Copies a layerWidth by layerHeight area from the origin into noteImage.
        inkCanvas.readPixels(currentFrameLayer, noteImage, 0, 0, 0, 0 , layerWidth, layerHeight);
    }

    public void renderStrokeData(List<Stroke> strokeData, Matrix transformation)  {
        for (Stroke stroke : strokeData) {
            draw(stroke, transformation);
        }
    }

    private void draw(Stroke stroke, Matrix transformatio) {
        // The paint is set up again for each stroke because the previous stroke's color overwrote
        // it.
        paintConfig.configure(strokePaint);
        strokePaint.setColor(stroke.getColor());
        strokeRenderer.setSeed(stroke.getStrokeSeed());
        strokeRenderer.setUseSeed(stroke.hasSeed());
        strokeRenderer.setStrokePaint(strokePaint);
        strokeRenderer.reset();

        // Reuses the point buffer and grows it only when a stroke needs more floats than it holds.
        if(transformedPoints == null || transformedPoints.capacity() < stroke.getSize()) {
            transformedPoints = Utils.createNativeFloatBufferBySize(stroke.getSize());
        }

        FloatBuffer points = stroke.getPoints();
        ((Buffer) points).position(0);
        ((Buffer) transformedPoints).position(0);
        // Points are mapped by the caller's matrix directly, with no inversion.
        StrokeUtils.copyPointsWithTransformation(points, transformedPoints, transformatio, stroke.getSize(), stroke.getStride());

        strokeRenderer.drawPoints(transformedPoints, 0, stroke.getSize(), stroke.getStride(), stroke.getIntervalStart(), stroke.getIntervalEnd(), true);
        // strokeLayer is never cleared in this class, so strokes from repeated render calls pile
        // up on it.
        strokeRenderer.blendStroke(strokeLayer, stroke.getBlendMode());
    }

    public void dispose(){
        // Uses objects created by init, so init must already have run.
        strokeRenderer.dispose();
        inkCanvas.dispose();
    }

}
