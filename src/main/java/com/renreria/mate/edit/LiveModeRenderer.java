/*
 * Draws handwriting onto a TextureView through an OpenGL ink canvas, and runs all canvas work in
 * order on one background thread. Surface callbacks build the canvas and its layers, then replay
 * the saved strokes into a persistent strokes layer. Live input arrives through updateStroke and
 * is drawn into a per-frame layer. Each render copies the strokes layer onto the view layer and
 * blends the current-frame layer over it. Points are mapped through inverseTransformation, which
 * updateTransformation derives from the note's zoom/pan matrix, view offsets, orientation and
 * scale.
 */
package com.renreria.mate.edit;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renreria.ink.geometry.WRect;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.rendering.EGLRenderingContext;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.colors.ColorToolsRepository;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType;
import com.renreria.mate.tools.PaintConfig;
import com.renreria.mate.tools.ToolsConfig;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.InkView;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveModeRenderer {

    private static final boolean DEBUG = false;
    private static final String TAG = "LiveModeRenderer";

    /**
     * Rebuilt by every initialize, and bound to that run's canvas, working layer and stencil
     * layer.
     */
    private StrokeRenderer strokeRenderer;

    private InkView inkView;

    /**
     * Saved strokes that each initialize replays into strokesLayer; setStrokes and addNewStrokes
     * change it only from inside executor tasks.
     */
    private List<Stroke> strokes;

    /**
     * currentFrameLayer holds the live stroke, viewLayer is what the TextureView shows,
     * strokeLayer is the renderer's working layer, and strokesLayer collects finished strokes.
     */
    private Layer currentFrameLayer;
    private Layer viewLayer;
    private Layer strokeLayer;
    private Layer strokesLayer;
    private InkCanvas inkCanvas;

    private PaintConfig paint;
    private StrokePaint strokePaint;

    private ExecutorService executorService;
    /**
     * When true, the next drawPoints clears the live layers and redraws the whole buffer instead
     * of adding to it; initialize and the constructor set it, and updateStroke consumes it.
     */
    private boolean drawFullPath = false;

    /**
     * Reused native buffer for transformed points; it only grows, to the largest point count seen
     * so far.
     */
    private FloatBuffer transformedPoints;
    private Matrix transformation = new Matrix();
    private Matrix inverseTransformation = new Matrix();
    private Matrix strokeTransformation = new Matrix();
    private float[] transformationValues = new float[9];

    private int widthDP;
    private int heightDP;

    //cache results
    private Rect noteBounds = new Rect();

    /**
     * Written with postValue because the write happens on the rendering thread, not the main
     * thread.
     */
    private final MutableLiveData<Boolean> _isLoadingFinished = new MutableLiveData<>();
    public final LiveData<Boolean> isLoadingFinished = _isLoadingFinished;

    public LiveModeRenderer(final InkView inkView, int widthDP, int heightDP) {
        this.inkView = inkView;
        this.inkView.setSurfaceTextureListener(surfaceTextureListener);

        // One worker thread keeps every GL call on the same thread and in submission order.
        executorService = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setName("GLRenderingThread");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        });

        drawFullPath = true;

        this.widthDP = widthDP;
        this.heightDP = heightDP;
        strokes = new ArrayList<>();
        paint = ToolsConfig.getPaintConfig();
        strokePaint = new StrokePaint();

    }

    public boolean isInitialized(){
        return inkCanvas != null && !inkCanvas.isDisposed();
    }



    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            executorService.submit(() -> initialize(surface, width, height));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // A size change rebuilds the canvas and all layers at the new size and replays every
            // saved stroke.
            executorService.submit(() -> initialize(surface, width, height));
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            executorService.submit(() -> dispose());
            // Returning true lets the TextureView release the SurfaceTexture; dispose runs later
            // on the rendering thread.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public void updateStroke(final FloatBuffer buffer, final boolean redrawWholeStroke){
        executorService.submit(() -> {
            // The OR keeps a pending full redraw from initialize: with redrawWholeStroke false but
            // the flag still true, the whole stroke is redrawn once, then the flag drops to false.
            drawFullPath = redrawWholeStroke | drawFullPath;
            drawPoints(buffer, drawFullPath);
            drawFullPath = false;
            renderView();
        });
    }

    /**
     * Replaces the internal strokes list with the given strokes.
     * @param strokes List of strokes to render.
     */
    public void setStrokes(List<Stroke> strokes){
        // Copied on the caller's thread so later edits to the caller's list do not reach the
        // queued task.
        final List<Stroke> newStrokes = new ArrayList<>(strokes);
        executorService.submit(() -> {
            this.strokes.clear();
            this.strokes.addAll(newStrokes);
        });
    }

    public void addNewStrokes(List<Stroke> strokes){
        final List<Stroke> newStrokes = new ArrayList<>(strokes);
        executorService.submit(() -> {
            for (Stroke stroke : newStrokes){
                this.strokes.add(stroke);
                drawInStrokesLayer(stroke);
            }
            // Strokes are saved even when no canvas exists, so a later initialize replays them;
            // clearing the frame layer removes the live preview before compositing.
            if(inkCanvas != null && !inkCanvas.isDisposed()) {
                inkCanvas.clearLayer(currentFrameLayer, 0);
                renderView();
            }
            // Posted whether or not the canvas was live, so observers always hear that the batch
            // was handled.
            _isLoadingFinished.postValue(true);
        });
    }

    public void clear(){
        // The list is cleared on the calling thread; the layers are cleared only if a canvas is
        // currently live.
        strokes.clear();
        if (isInitialized()) {
            executorService.submit(() -> clearView());
        }
    }

    public void finish(){
        executorService.submit(() -> dispose());
    }

    /**
     * This method is called by the Renderer thread.
     */
    private void initialize(SurfaceTexture surfaceTexture, int width, int height){
        // Releases any earlier canvas and renderer before new ones are made at the new size.
        dispose();

        EGLRenderingContext.EGLConfiguration config = new EGLRenderingContext.EGLConfiguration();
        inkCanvas = InkCanvas.create(surfaceTexture, config);
        viewLayer = inkCanvas.createViewLayer(width, height);
        currentFrameLayer = inkCanvas.createLayer(width, height);
        strokeLayer = inkCanvas.createLayer(width, height);
        strokesLayer = inkCanvas.createLayer(width, height);
        inkCanvas.clearLayer(viewLayer, 0);
        inkCanvas.clearLayer(currentFrameLayer, 0);

        initPaint();
        // The stencil layer is handed only to the renderer and is not kept in a field.
        Layer stencilLayer = inkCanvas.createLayer(width, height);
        strokeRenderer = new StrokeRenderer(inkCanvas, strokePaint, strokeLayer, stencilLayer);

        // The note matrix is read on the UI thread. resetTransformation below gives the replay an
        // identity-based mapping until this posted update runs.
        inkView.post(() -> {
            if (inkView != null && inkView.getNoteViewGroup() != null) {
                updateTransformation(inkView.getNoteViewGroup().getTransformation());
            }
        });
        drawFullPath = true;

        resetTransformation();

        // Replays every saved stroke so the new canvas shows the same content as the old one.
        for (Stroke stroke : strokes) {
            drawInStrokesLayer(stroke);
        }

        renderView();
    }

    private void initPaint() {
        paint.createBrush();
        if(Utils.isBravetecVariant()) {
            paint.configure(strokePaint, new ColorToolsRepository(inkView.getContext()).getToolColor());
        } else{
            setSelectedColor();
        }
    }

    public void setSelectedColor(){
        paint.configure(strokePaint, new ColorToolsRepository(inkView.getContext()).getToolColor());
    }

    private void drawPoints(FloatBuffer points, boolean drawFullPath) {
        // Returns without drawing if no canvas is live or the buffer's position is at or past its
        // capacity.
        if(!isInitialized() || points.position() >= points.capacity()){
            return;
        }

        if(transformedPoints == null || transformedPoints.capacity() < points.capacity()) {
            transformedPoints = com.renreria.ink.utils.Utils.createNativeFloatBufferBySize(points.capacity());
        }

        ((Buffer) points).position(0);
        ((Buffer) transformedPoints).position(0);

        // The whole buffer, from 0 to capacity, is transformed at a stride of 3 floats per point,
        // whatever its position was.
        StrokeUtils.copyPointsWithTransformation(points, transformedPoints, inverseTransformation, points.capacity(), 3);

        // A full redraw wipes the frame, working and view layers so the stroke is drawn again from
        // scratch.
        if(drawFullPath) {
            inkCanvas.clearLayer(currentFrameLayer, 0);
            inkCanvas.clearLayer(strokeLayer, 0);
            inkCanvas.clearLayer(viewLayer, 0);
        }

        strokeRenderer.setStrokePaint(strokePaint);
        strokeRenderer.drawPoints(transformedPoints, 0, points.capacity() , 3, false);

        // Clips the renderer's update rectangle to the note on screen before it is used as the
        // blend target.
        restrictStrokeUpdateAreaToNoteBounds(strokeRenderer.getStrokeUpdatedArea());

        //blending
        inkCanvas.setTarget(currentFrameLayer, strokeRenderer.getStrokeUpdatedArea());
        // Targets currentFrameLayer over the clipped update area, clears it, then blends the
        // renderer's update in with normal blending.
        inkCanvas.clearColor(0);
        strokeRenderer.blendStrokeUpdatedArea(currentFrameLayer, BlendMode.BLENDMODE_NORMAL);

    }

    private void drawInStrokesLayer(Stroke stroke) {
        if (inkCanvas != null && !inkCanvas.isDisposed()) {
            // Each replayed stroke uses its own color and seed, so repeated replays give the same
            // marks.
            strokePaint.setColor(stroke.getColor());
            strokeRenderer.setSeed(stroke.getStrokeSeed());
            strokeRenderer.setUseSeed(stroke.hasSeed());
            strokeRenderer.setStrokePaint(strokePaint);
            strokeRenderer.reset();

            if(transformedPoints == null || transformedPoints.capacity() < stroke.getSize()) {
                transformedPoints = com.renreria.ink.utils.Utils.createNativeFloatBufferBySize(stroke.getSize());
            }

            FloatBuffer points = stroke.getPoints();
            ((Buffer) points).position(0);
            ((Buffer) transformedPoints).position(0);
            StrokeUtils.copyPointsWithTransformation(points, transformedPoints, inverseTransformation, stroke.getSize(), stroke.getStride());

            strokeRenderer.drawPoints(transformedPoints, 0, stroke.getSize(), stroke.getStride(), true);
            strokeRenderer.blendStroke(strokesLayer, stroke.getBlendMode());
            // Puts back the tool color, which the stroke color overwrote, so later live input uses
            // the selected color.
            setSelectedColor();
        }
    }

    /**
     * Synchronized because it is called both from the UI thread (posted in initialize) and from
     * the rendering thread (resetTransformation).
     */
    private synchronized void updateTransformation(Matrix m) {
        transformation.set(m);

        RectF noteViewRect = inkView.getNoteViewRect();
        RectF textureViewRect = inkView.getTextureViewRect();
        float xOffset = textureViewRect.left - noteViewRect.left;
        float yOffset = textureViewRect.top - noteViewRect.top;
        // The layer counts as portrait when the texture view and note view share a left edge.
        boolean isPortraitLayer = xOffset == 0;

        int orientation = inkView.getNoteOrientation();

        int currentWidthDP = widthDP;
        int currentHeightDP = heightDP;
        // In landscape the note's width and height swap before the scale is worked out.
        if(OrientationUtils.isInLandscape(orientation)){
            currentWidthDP = heightDP;
            currentHeightDP = widthDP;
        }

        float scaleRatio;
        if(isPortraitLayer) {
            // Example: a texture view 1080 wide over a note 360 wide gives scaleRatio 3.
            scaleRatio = textureViewRect.width() / currentWidthDP;
        } else{
            scaleRatio = textureViewRect.height() / currentHeightDP;
        }

        transformation.getValues(transformationValues);
        transformation.invert(inverseTransformation);

        // The stroke chain starts from the inverse of the note matrix.
        strokeTransformation.set(inverseTransformation);

        //shift in landscape, only for MB_AUGMENTED_PAPER_PLUS devices
        if(Preferences.getDevicePreferences(inkView.getContext()).getRenreriaDeviceType() == RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS && OrientationUtils.isInLandscape(orientation)){
            int xSign = orientation == Surface.ROTATION_90 ? -1 : 1;
            // With scaleRatio 3, ROTATION_90 gives yShift = -16*3*-1 = 48, and the other landscape
            // rotation gives -48.
            int ySign = orientation == Surface.ROTATION_90 ? -1 : 1;
            float xShift = 0 * scaleRatio * xSign;
            float yShift = -16 * scaleRatio * ySign;
            strokeTransformation.preTranslate(xShift ,yShift);
        }
        // Moves the result by the texture view's offset from the note view.
        strokeTransformation.postTranslate(xOffset, yOffset);

        Matrix temp = new Matrix();
        // Builds the note's orientation transform for the current size and scale, inverts it in
        // place, and appends it.
        OrientationUtils.getNoteTransformation(orientation, currentWidthDP, currentHeightDP, scaleRatio, temp);
        temp.invert(temp);

        strokeTransformation.postConcat(temp);
        // inverseTransformation ends up as the inverse of the whole chain, and every point copy
        // maps through it.
        strokeTransformation.invert(inverseTransformation);
        inverseTransformation.getValues(transformationValues);
    }

    public void resetTransformation(){
        updateTransformation(new Matrix());
    }

    private void restrictStrokeUpdateAreaToNoteBounds(WRect strokeUpdateArea){
        //clip drawing bounds to NoteView bounds
        RectF transformedNoteBounds = inkView.getNoteViewGroup().getTransformedBounds();
        transformedNoteBounds.round(noteBounds);
        // The left and top edges are moved without shrinking width or height, while the right and
        // bottom edges are clamped by shrinking the size. Example: x=90, width=30 and right=100
        // gives width 10.
        if(strokeUpdateArea.getX() < noteBounds.left) strokeUpdateArea.setX(noteBounds.left);
        if(strokeUpdateArea.getY() < noteBounds.top) strokeUpdateArea.setY(noteBounds.top);
        if((strokeUpdateArea.getX() + strokeUpdateArea.getWidth()) > noteBounds.right) strokeUpdateArea.setWidth(noteBounds.right - strokeUpdateArea.getX());
        if((strokeUpdateArea.getY() + strokeUpdateArea.getHeight()) > noteBounds.bottom) strokeUpdateArea.setHeight(noteBounds.bottom -  strokeUpdateArea.getY());
    }

    private void renderView(){
        inkCanvas.setTarget(viewLayer);
        // Overwrite mode replaces the view layer with the finished strokes, then the live frame is
        // blended on top.
        inkCanvas.drawLayer(strokesLayer, BlendMode.BLENDMODE_OVERWRITE);
        inkCanvas.drawLayer(currentFrameLayer, BlendMode.BLENDMODE_NORMAL);
        inkCanvas.invalidate();
    }

    private void clearView() {
        inkCanvas.clearLayer(currentFrameLayer, 0);
        inkCanvas.clearLayer(strokeLayer, 0);
        inkCanvas.clearLayer(strokesLayer, 0);
        inkCanvas.clearLayer(viewLayer, 0);
        inkCanvas.invalidate();
    }

    private void dispose(){
        // The guard lets both finish and surface destruction queue dispose without touching a
        // canvas that is already gone.
        if(isInitialized()) {
            strokeRenderer.dispose();
            inkCanvas.dispose();
        }
    }

    public void setTemplateId(String templateId){
        inkView.getPathRenderingView().setTemplatePath(templateId);
    }
}
