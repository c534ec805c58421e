/*
 * Custom Android view that renders a note's strokes into offscreen bitmaps and draws them under a
 * zoom-and-pan matrix, in three layers: lower layers, the current layer with its selection, and
 * upper layers. redrawPaths builds one batch of VectorRenderers, and startCurrentTask clears the
 * temp bitmaps, paints their background and runs the batch as an AsyncRenderer. The batch's
 * completion callback calls prepareNextTask, which copies the temp bitmaps onto the displayed ones
 * and starts at most one queued batch. A separate cache bitmap is rendered without the view
 * matrix, so onDraw can show it scaled during gestures. onNoteSizeChanged or setup must run before
 * rendering; until the bitmaps exist, redraw requests retry every 16 ms.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.controller.edit.LayerManipulator;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;
import com.renreria.mate.rendering.AsyncRenderer;
import com.renreria.mate.rendering.RenderListener;
import com.renreria.mate.rendering.VectorRenderer;
import com.renreria.mate.util.OrientationUtils;
import com.renreria.mate.util.Utils;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The methods of the class should be called in such order:
 * <ul>
 * <li>constructors</li>
 * <li>{@link #onSizeChanged(int, int, int, int)} / {@link #setup(float, float)}</li>
 * <li>{@link #setRendererCanvas(StrokeRendererCanvas)} </li>
 * <li>{@link #onDraw(Canvas)} / {@link #redrawPaths(RectF)}</li>
 * </ul>
 */
public class PathRenderingView extends View implements ZoomAndPanGestureListener.Transformable, TransformablePathRenderingView.NoteView {

    private static final String TAG = PathRenderingView.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Lock held by addSelectedStroke while it adds to selectedStrokes.
     */
    protected final Object pathsLocker = new Object();
    /**
     * Strokes drawn with the selection matrices instead of the plain path matrix;
     * addSelectedStroke fills this list and clearSelection empties it.
     */
    protected final List<Stroke> selectedStrokes = new LinkedList<>();

    /**
     * Area the note occupies in view coordinates after zoom and pan: viewRect mapped through
     * viewTransformation. It is recomputed on each redraw and used as the clip for onscreen
     * drawing.
     */
    protected RectF canvasRect = new RectF();
    /**
     * Untransformed note area, (0, 0, width, height) as passed to setup.
     */
    protected RectF viewRect = new RectF();

    /**
     * Maps note space to view space: originalPathTransformation followed by viewTransformation.
     * inversePathTransformation is recomputed each time this matrix changes.
     */
    protected Matrix pathTransformation = new Matrix();
    protected Matrix inversePathTransformation = new Matrix();
    /**
     * User zoom and pan, as received through transform.
     */
    protected Matrix viewTransformation = new Matrix();
    /**
     * Committed translation of the selected strokes in note coordinates.
     * currentSelectionTransformation holds the drag still in progress, and
     * applyCurrentSelectionTransformation folds it into this matrix.
     */
    protected Matrix selectionTransformation = new Matrix();
    /**
     * Fit scale plus orientation transform with no zoom, built in setup; the cache layer is
     * rendered with it.
     */
    protected Matrix originalPathTransformation = new Matrix();
    protected Matrix currentSelectionTransformation = new Matrix();
    protected Matrix tempMatrix = new Matrix();

    /**
     * Each displayed bitmap (bitmap, lower, upper, cache) has a temp twin that the rendering task
     * draws into. prepareNextTask copies the twins over after the task finishes, so onDraw only
     * shows completed renders.
     */
    private Bitmap tempBitmap, bitmap, upperBitmap, upperTempBitmap, lowerBitmap, lowerTempBitmap, cacheBitmap, cacheTempBitmap, templateBitmap;

    /**
     * Full bitmap area, used to clip the copy of the current layer in prepareNextTask.
     */
    private RectF bitmapRect;
    /**
     * Shared canvas, re-pointed at whichever bitmap is being cleared or copied. It is null until
     * the bitmaps are created and again after disposeOfBitmaps; while it is null, redrawPaths
     * retries later.
     */
    private Canvas bitmapCanvas;
    private Paint transparentPaint, overwritePaint, noteBackgroundPaint;
    private String templatePath;
    /**
     * useBitmapCache makes onDraw show only the cache bitmap. isRendering does the same until the
     * batch started by turning the cache off has finished.
     */
    private boolean useBitmapCache, updateNoteSize, isRendering, isTemplateFlipped;
    protected int noteOrientation;
    private CompositeDisposable disposable = new CompositeDisposable();

    private RectF selectedStrokesBounds = new RectF();

    private VectorRenderer vectorRenderer = new VectorRenderer();
    private StrokeRendererCanvas rendererCanvas;
    private LayerManipulator layerManipulator;
    private List<RenderListener> listeners = new ArrayList<>();
    /**
     * At most one task runs and at most one waits; a newer redraw request replaces the waiting
     * one.
     */
    private AsyncRenderer<VectorRenderer> currentRenderingTask, nextRenderingTask;
    private Runnable redrawRunnable = null;
    private int noteWidth, noteHeight;

    private RectF originalNoteBounds = new RectF();
    private RectF tempSelectionBounds = new RectF();
    /**
     * Scratch array holding two vectors for mapVectors in setCurrentSelectionTransformation.
     */
    private float[] translationVector;

    public PathRenderingView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public PathRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public PathRenderingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    public PathRenderingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs, defStyle, defStyleRes);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Reads the note background colour (white by default) and whether view size changes resize the
     * note. Then it builds the paints and sets the default note size.
     */
    private void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PathRendering, defStyle, defStyleRes);
            setNoteBackgroundColor(a.getColor(R.styleable.PathRendering_noteBackground, Color.WHITE));
            updateNoteSize = a.getBoolean(R.styleable.PathRendering_updateNoteOnSizeChanged, false);
            a.recycle();
        }

        bitmapRect = new RectF();

        transparentPaint = new Paint();
        transparentPaint.setAntiAlias(true);
        // SRC mode with a transparent colour erases pixels instead of blending, so drawPaint with
        // this paint clears a whole bitmap.
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        transparentPaint.setColor(Color.TRANSPARENT);

        overwritePaint = new Paint();
        overwritePaint.setAntiAlias(true);
        // SRC copies source pixels, transparent ones included, so a copied temp bitmap fully
        // replaces the old content instead of blending over it.
        overwritePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        setScrollContainer(false);

        noteOrientation = 0;
        // Default note size used for the fit scale until setNoteInfo supplies the note's own size.
        noteWidth = 592;
        noteHeight = 864;

        useBitmapCache = false;
        // The view draws itself from its own bitmaps on every frame, not through the view drawing
        // cache.
        setDrawingCacheEnabled(false);
        setWillNotDraw(false);
        setWillNotCacheDrawing(true);
        translationVector = new float[4];
    }

    public void setRendererCanvas(StrokeRendererCanvas rendererCanvas) {
        this.rendererCanvas = rendererCanvas;
    }

    public void setLayerManipulator(LayerManipulator manipulator) {
        layerManipulator = manipulator;
    }

    /**
     * The template loads asynchronously, and the note is redrawn once it arrives.
     */
    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        drawTemplate();
    }

    public int getNoteBackgroundColor() {
        return noteBackgroundPaint != null ? noteBackgroundPaint.getColor() : Color.TRANSPARENT;
    }

    /**
     * A transparent colour drops the paint. getNoteBackgroundColor then returns Color.TRANSPARENT,
     * which leaves cleared bitmaps transparent when used as the fill.
     */
    public void setNoteBackgroundColor(int color) {
        if (color != Color.TRANSPARENT) {
            if (noteBackgroundPaint == null) {
                noteBackgroundPaint = new Paint();
                noteBackgroundPaint.setAntiAlias(true);
            }
            noteBackgroundPaint.setColor(color);
        } else {
            noteBackgroundPaint = null;
        }
    }

    /**
     * Without the updateNoteOnSizeChanged attribute, layout changes leave the bitmaps alone and
     * the owner must call onNoteSizeChanged itself.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (updateNoteSize) {
            onNoteSizeChanged(w, h);
        }
    }

    /**
     * Creates the eight bitmaps at the new size, or keeps them if the size is unchanged, then
     * recomputes the transformations. Example: a 1080 by 1920 call on a view that already holds
     * 1080 by 1920 bitmaps skips allocation and only runs setup.
     */
    @Override
    public void onNoteSizeChanged(int w, int h) {
        bitmapRect.set(0, 0, w, h);

        if (bitmap != null && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            disposeOfBitmaps();
        }

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            tempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            upperBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            upperTempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            lowerBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            lowerTempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cacheTempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // For the build variant that Utils checks, the template is reloaded along with the new
            // bitmaps, since disposeOfBitmaps clears templateBitmap together with them.
            if (Utils.isBravetecVariant()) {
                drawTemplate();
            }

            // Set last: redrawPaths treats a non-null canvas as the sign that the bitmaps are
            // ready.
            bitmapCanvas = new Canvas(bitmap);
        }

        setup(w, h);
    }

    /**
     * Decodes and scales the template on an IO thread and delivers it on the main thread. There it
     * replaces templateBitmap and triggers a full redraw. A null result, as with no template path,
     * is only logged. The subscription is kept in disposable so releaseResources can cancel it.
     */
    private void drawTemplate() {
        disposable.add(Single.create((SingleOnSubscribe<Bitmap>) e -> {
            Bitmap result = createTemplateBitmap();
            if (result != null) {
                e.onSuccess(result);
            } else {
                e.onError(new IOException("Failed to create template bitmap!"));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    templateBitmap = bitmap;
                    redrawPaths();
                }, e -> {
                    Log.i(TAG, e.toString());
                }));
    }

    private Bitmap createTemplateBitmap() {
        Bitmap result = null;
        if (templatePath != null) {
            File file = new File(templatePath);
            result = BitmapFactory.decodeFile(file.getAbsolutePath());
            // Scaled to portrait shape, with the shorter view side as width and the longer as
            // height; drawTemplateBackground later rotates it for the note orientation. Example: a
            // 1920 by 1080 viewRect gives a 1080 by 1920 template.
            int w = Math.min((int) viewRect.width(), (int) viewRect.height());
            int h = Math.max((int) viewRect.width(), (int) viewRect.height());
            result = Bitmap.createScaledBitmap(result, w, h, false);
        }
        return result;
    }

    /**
     * Stores the orientation, the size for that orientation and the template flip; they take
     * effect at the next setup call.
     */
    @Override
    public void setNoteInfo(Note noteInfo) {
        noteOrientation = noteInfo.getOrientation();
        noteWidth = noteInfo.getWidthDPForOrientation();
        noteHeight = noteInfo.getHeightDPForOrientation();
        isTemplateFlipped = noteInfo.isTemplateFlipped();
        // Note bounds in portrait shape, with the shorter side as width, used to keep a moved
        // selection inside the note.
        originalNoteBounds.set(0, 0, Math.min(noteWidth, noteHeight), Math.max(noteWidth, noteHeight));
    }

    /**
     * Fits the note into width by height while keeping its aspect ratio, applies the orientation
     * transform, then reapplies the current zoom and pan. Example with the default 592 by 864 note
     * in a 1080 by 1920 view: 1080/592 ≈ 1.82 and 1920/864 ≈ 2.22, so the scale is 1.82 and the
     * note fills the width.
     */
    @Override
    public void setup(float width, float height) {
        viewRect.set(0, 0, width, height);
        float scale = Math.min(width / noteWidth, height / noteHeight);
        originalPathTransformation.setScale(scale, scale, 0, 0);

        int w = (int) viewRect.width();
        int h = (int) viewRect.height();
        Matrix transformation = new Matrix();
        OrientationUtils.getNoteTransformation(noteOrientation, w, h, transformation);
        // postConcat keeps the order: scale first, orientation second.
        originalPathTransformation.postConcat(transformation);

        pathTransformation.set(originalPathTransformation);
        pathTransformation.postConcat(viewTransformation);
        pathTransformation.invert(inversePathTransformation);

        if (notificationsListener != null) {
            notificationsListener.onSizeChanged();
        }
    }

    public void setup(Note noteInfo) {
        // Note info is set first so the fit scale uses the new note size; getWidth and getHeight
        // are zero before layout.
        setNoteInfo(noteInfo);
        setup(getWidth(), getHeight());
    }

    /**
     * Bounds of the selected strokes in note coordinates, before selectionTransformation is
     * applied; setCurrentSelectionTransformation clamps against them.
     */
    public void setSelectedStrokesBounds(RectF bounds) {
        selectedStrokesBounds.set(bounds);
    }

    public void addSelectedStroke(Stroke stroke) {
        synchronized (pathsLocker) {
            selectedStrokes.add(stroke);
        }
    }

    /**
     * While the cache is in use, or a batch started by a cache switch is running, the
     * untransformed cache bitmap is drawn through viewTransformation, so zoom and pan show at
     * once. Otherwise the three layer bitmaps, already rendered with the zoom applied, are drawn
     * clipped to the note area. Recent strokes go on top in both cases.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.save();
            if (useBitmapCache || isRendering) {
                canvas.concat(viewTransformation);
                canvas.drawBitmap(cacheBitmap, 0, 0, null);
            } else {
                canvas.clipRect(canvasRect);
                canvas.drawBitmap(lowerBitmap, 0, 0, null);
                canvas.drawBitmap(bitmap, 0, 0, null);
                canvas.drawBitmap(upperBitmap, 0, 0, null);

            }
            canvas.restore();


            drawRecentStrokes(canvas);

        }
    }

    /**
     * Strokes added since the last completed batch are drawn straight onto the view canvas, so
     * they appear before a render finishes; the completion callback clears them.
     */
    private void drawRecentStrokes(Canvas canvas) {
        if (layerManipulator != null) {
            List<Stroke> recentStrokes = layerManipulator.getRecentStrokes();
            if (!recentStrokes.isEmpty()) {
                vectorRenderer.setClipRect(canvasRect);
                vectorRenderer.setTransformation(pathTransformation);
                vectorRenderer.setStrokes(recentStrokes);
                vectorRenderer.render(canvas);
            }
        }
    }

    /**
     * Redraws the whole visible note area.
     */
    public void redrawPaths() {
        viewTransformation.mapRect(canvasRect, viewRect);
        redrawPaths(canvasRect);
    }

    public void addRenderListener(RenderListener newListener) {
        // Null listeners and listeners already registered are ignored.
        if (newListener != null ? !listeners.contains(newListener) : false) {
            listeners.add(newListener);
        }
    }

    public void redrawPaths(RectF dirtyArea) {
        // The bitmaps are not ready yet: retry in 16 ms, replacing any retry already pending.
        if (bitmapCanvas == null) {
            postDelayed(getRedrawRunnable(dirtyArea), 16);
            return;
        }
        viewTransformation.mapRect(canvasRect, viewRect);
        // Without a layer manipulator no strokes are drawn. Only the background is painted,
        // synchronously, and listeners are notified at once.
        if (layerManipulator == null) {
            if (templateBitmap != null) {
                drawTemplateBackground(true);
            } else {
                bitmapCanvas.drawColor(getNoteBackgroundColor());
            }
            for (RenderListener listener : listeners) {
                listener.onRenderCompleted();
            }
            postInvalidate();
        } else {
            // Four renderers draw the zoomed layers into the temp bitmaps, clipped to dirtyArea.
            // Four more draw the same strokes into the cache temp bitmap at the unzoomed note
            // scale, over the whole view.
            List<VectorRenderer> renderers = new ArrayList<>();
            renderers.add(getLowerRenderer(dirtyArea));
            renderers.add(getCurrentLayerRenderer(dirtyArea));
            renderers.add(getSelectionRenderer(dirtyArea));
            renderers.add(getUpperRenderer(dirtyArea));

            renderers.add(getCacheRenderer(viewRect, layerManipulator.getLowerLayersStrokes()));
            renderers.add(getCacheRenderer(viewRect, layerManipulator.getCurrentLayerStrokes()));
            renderers.add(getSelectionCacheRenderer(viewRect));
            renderers.add(getCacheRenderer(viewRect, layerManipulator.getUpperLayersStrokes()));
            AsyncRenderer<VectorRenderer> renderingTask = new AsyncRenderer<>(renderers, () -> {
                if (rendererCanvas != null) {
                    rendererCanvas.clearRenderer();
                }
                if (layerManipulator != null) {
                    //If there is a NextRenderingTask that's going to update the view afterwards no need to do that
                    if (nextRenderingTask == null) {
                        layerManipulator.clearRecentStrokes();
                    }
                }

                // Publishes the finished bitmaps and starts any queued batch before isRendering is
                // cleared and listeners hear that rendering ended.
                prepareNextTask();
                isRendering = false;
                for (RenderListener listener : listeners) {
                    listener.onRenderCompleted();
                }
            });

            // Only one batch renders at a time, since every batch draws into the same temp
            // bitmaps. A request that arrives meanwhile waits, replacing any earlier waiting one.
            if (currentRenderingTask == null || currentRenderingTask.getStatus() == AsyncTask.Status.FINISHED) {
                currentRenderingTask = renderingTask;
                startCurrentTask();
            } else {
                nextRenderingTask = renderingTask;
            }
            postInvalidate();
        }
    }

    private VectorRenderer getLowerRenderer(RectF dirtyArea) {
        return new VectorRenderer(lowerTempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(pathTransformation)
                .setStrokes(layerManipulator.getLowerLayersStrokes());
    }

    private VectorRenderer getCurrentLayerRenderer(RectF dirtyArea) {
        return new VectorRenderer(tempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(pathTransformation)
                .setStrokes(layerManipulator.getCurrentLayerStrokes());
    }

    private VectorRenderer getSelectionRenderer(RectF dirtyArea) {
        // Order is committed move, then the drag in progress, then note to view. The selection
        // renders into tempBitmap, the same target as the current layer.
        tempMatrix.set(selectionTransformation);
        tempMatrix.postConcat(currentSelectionTransformation);
        tempMatrix.postConcat(pathTransformation);
        return new VectorRenderer(tempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(tempMatrix)
                .setStrokes(selectedStrokes);
    }

    private VectorRenderer getUpperRenderer(RectF dirtyArea) {
        return new VectorRenderer(upperTempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(pathTransformation)
                .setStrokes(layerManipulator.getUpperLayersStrokes());
    }

    /**
     * Renders with originalPathTransformation, so onDraw can scale the cache by
     * viewTransformation.
     */
    private VectorRenderer getCacheRenderer(RectF dirtyArea, List<Stroke> strokes) {
        return new VectorRenderer(cacheTempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(originalPathTransformation)
                .setStrokes(strokes);
    }

    private VectorRenderer getSelectionCacheRenderer(RectF dirtyArea) {
        // Same matrix order as getSelectionRenderer, but without the zoom.
        Matrix matrix = new Matrix(selectionTransformation);
        matrix.postConcat(currentSelectionTransformation);
        matrix.postConcat(originalPathTransformation);
        return new VectorRenderer(cacheTempBitmap)
                .setClipRect(dirtyArea)
                .setTransformation(matrix)
                .setStrokes(selectedStrokes);
    }

    /**
     * Copies each finished temp bitmap over its displayed twin with overwritePaint, then starts
     * the queued batch or reports completion. It returns early if the bitmaps were disposed while
     * the task ran.
     */
    private void prepareNextTask() {
        if (bitmapCanvas == null) {
            return;
        }

        bitmapCanvas.setBitmap(bitmap);
        bitmapCanvas.save();
        bitmapCanvas.clipRect(bitmapRect);
        bitmapCanvas.drawBitmap(tempBitmap, 0, 0, overwritePaint);
        bitmapCanvas.restore();

        bitmapCanvas.setBitmap(lowerBitmap);
        bitmapCanvas.drawBitmap(lowerTempBitmap, 0, 0, overwritePaint);

        bitmapCanvas.setBitmap(upperBitmap);
        bitmapCanvas.drawBitmap(upperTempBitmap, 0, 0, overwritePaint);

        bitmapCanvas.setBitmap(cacheBitmap);
        bitmapCanvas.drawBitmap(cacheTempBitmap, 0, 0, overwritePaint);

        bitmapCanvas.setBitmap(bitmap);

        invalidate();
        if (nextRenderingTask != null) {
            currentRenderingTask = nextRenderingTask;
            nextRenderingTask = null;
            startCurrentTask();
        } else {
            if (notificationsListener != null) {
                notificationsListener.onRenderingFinished();
            }
        }
    }

    public Bitmap getLowerBitmap() {
        return lowerBitmap;
    }

    /**
     * Clears the four temp bitmaps before the batch draws into them. The lower one gets the
     * background inside canvasRect with the zoom, the cache one gets it over viewRect without the
     * zoom, and the current and upper ones stay transparent. The canvas is pointed back at bitmap
     * before execute.
     */
    private void startCurrentTask() {
        bitmapCanvas.setBitmap(lowerTempBitmap);
        bitmapCanvas.drawPaint(transparentPaint);
        bitmapCanvas.save();
        bitmapCanvas.clipRect(canvasRect);
        if (templateBitmap != null) {
            drawTemplateBackground(true);
        } else {
            bitmapCanvas.drawColor(getNoteBackgroundColor());
        }
        bitmapCanvas.restore();

        bitmapCanvas.setBitmap(tempBitmap);
        bitmapCanvas.drawPaint(transparentPaint);

        bitmapCanvas.setBitmap(upperTempBitmap);
        bitmapCanvas.drawPaint(transparentPaint);
        bitmapCanvas.save();
        bitmapCanvas.clipRect(canvasRect);
        bitmapCanvas.restore();

        bitmapCanvas.setBitmap(cacheTempBitmap);
        bitmapCanvas.drawPaint(transparentPaint);
        bitmapCanvas.save();
        bitmapCanvas.clipRect(viewRect);
        if (templateBitmap != null) {
            drawTemplateBackground(false);
        } else {
            bitmapCanvas.drawColor(getNoteBackgroundColor());
        }
        bitmapCanvas.restore();

        bitmapCanvas.setBitmap(bitmap);
        currentRenderingTask.execute();
    }

    private void drawTemplateBackground(boolean useTransformation) {
        // Rotates or flips the portrait template to match the note orientation. With
        // useTransformation the zoom and pan are added for the displayed layers; without it the
        // template fits the unzoomed cache.
        Matrix matrix = OrientationUtils.getBackgroundTransformation(noteOrientation, templateBitmap.getWidth(), templateBitmap.getHeight(), isTemplateFlipped);
        if (useTransformation) {
            matrix.postConcat(viewTransformation);
        }
        bitmapCanvas.drawBitmap(templateBitmap, matrix, null);
    }

    private Runnable getRedrawRunnable(RectF dirtyArea) {
        // Cancels the pending retry, so repeated early calls leave a single retry carrying the
        // latest dirty area.
        if (redrawRunnable != null) {
            removeCallbacks(redrawRunnable);
        }
        redrawRunnable = () -> redrawPaths(dirtyArea);
        return redrawRunnable;
    }

    public Matrix getSelectionTransformation() {
        // Returns a copy, so callers cannot change the live matrix.
        return new Matrix(selectionTransformation);
    }


    /**
     * Cancels pending redraws and frees the main bitmap. bitmapCanvas becomes null, so redrawPaths
     * falls back to its retry path until onNoteSizeChanged builds new bitmaps.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this::invalidate);
        removeCallbacks(redrawRunnable);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            bitmapCanvas = null;
        }
    }

    /**
     * Drops zoom and pan and renders the note at its fitted size.
     */
    @Override
    public void resetTransformations() {
        viewTransformation.reset();
        pathTransformation.set(originalPathTransformation);
        pathTransformation.invert(inversePathTransformation);
        invalidate();
        redrawPaths();
    }

    public boolean isTransformed() {
        return !viewTransformation.isIdentity();
    }

    /**
     * Layout frame of the view in its parent's coordinates, as a new object.
     */
    @Override
    public RectF getTransformedBounds() {
        return new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Returns the live rect, not a copy.
     */
    @Override
    public RectF getBounds() {
        return viewRect;
    }

    /**
     * Returns the live matrix; pathTransformation is only recomputed through transform, setup or
     * resetTransformations.
     */
    @Override
    public Matrix getTransformation() {
        return viewTransformation;
    }

    /**
     * With the cache on, an invalidate is enough, since onDraw scales the cache bitmap. Turning
     * the cache off sets isRendering, so the cache stays on screen until the new batch completes,
     * rather than layer bitmaps rendered at the old zoom.
     */
    @Override
    public void transform(Matrix tr, boolean cacheEnabled) {
        boolean cacheChanged = useBitmapCache != cacheEnabled;
        useBitmapCache = cacheEnabled;
        if (updateTransformations(tr) || cacheChanged) {
            if (useBitmapCache) {
                invalidate();
            } else {
                if (cacheChanged) {
                    isRendering = true;
                }
                redrawPaths();
            }
        }
    }

    /**
     * Returns true only when tr differs from the current view matrix; it then rebuilds the path
     * matrix and its inverse from the unzoomed matrix plus tr.
     */
    protected boolean updateTransformations(Matrix tr) {
        boolean result = false;
        if (!viewTransformation.equals(tr)) {
            viewTransformation.set(tr);
            pathTransformation.set(originalPathTransformation);
            pathTransformation.postConcat(tr);
            pathTransformation.invert(inversePathTransformation);
            result = true;
        }
        return result;
    }

    public RectF getOriginalNoteBounds() {
        return originalNoteBounds;
    }

    /**
     * Turns a drag of (tx, ty) view pixels into a note-space translation, limited so the moved
     * selection stays inside originalNoteBounds.
     */
    public void setCurrentSelectionTransformation(float tx, float ty) {
        translationVector[0] = 0;
        translationVector[1] = 0;
        translationVector[2] = tx;
        translationVector[3] = ty;
        // mapVectors ignores translation, so the pan in the inverse matrix does not shift the
        // delta; only scale and rotation apply. The first vector stays zero.
        inversePathTransformation.mapVectors(translationVector);

        tx = translationVector[2];
        ty = translationVector[3];

        tempSelectionBounds.set(selectedStrokesBounds);
        selectionTransformation.mapRect(tempSelectionBounds);
        tempSelectionBounds.offset(tx, ty);
        // Each axis is pushed back by its overshoot on one side. Example: a selection from x 10 to
        // 110, in a note from 0 to 592, with tx of -30 gives left -20. tx then becomes -30 + 20 =
        // -10, and the selection stops at left 0.
        if (!originalNoteBounds.contains(tempSelectionBounds)) {
            if (originalNoteBounds.left > tempSelectionBounds.left) {
                tx += (originalNoteBounds.left - tempSelectionBounds.left);
            } else if (originalNoteBounds.right < tempSelectionBounds.right) {
                tx += (originalNoteBounds.right - tempSelectionBounds.right);
            }

            if (originalNoteBounds.top > tempSelectionBounds.top) {
                ty += (originalNoteBounds.top - tempSelectionBounds.top);
            } else if (originalNoteBounds.bottom < tempSelectionBounds.bottom) {
                ty += (originalNoteBounds.bottom - tempSelectionBounds.bottom);
            }
        }

        // Replaces the drag translation rather than adding to it, so tx and ty are taken as the
        // total offset of the drag, not an increment.
        currentSelectionTransformation.setTranslate(tx, ty);
    }

    /**
     * Empties the selection and resets its matrices. The listener is told rendering finished,
     * though nothing is redrawn here.
     */
    public void clearSelection() {
        selectedStrokes.clear();
        selectionTransformation.reset();
        currentSelectionTransformation.reset();
        selectedStrokesBounds.setEmpty();
        if (notificationsListener != null) {
            notificationsListener.onRenderingFinished();
        }
    }

    /**
     * Commits the drag, so the next drag starts from the moved position.
     */
    public void applyCurrentSelectionTransformation() {
        selectionTransformation.postConcat(currentSelectionTransformation);
        currentSelectionTransformation.reset();
    }

    public Matrix getInversePathTransformation() {
        return new Matrix(inversePathTransformation);
    }

    public Matrix getPathTransformation() {
        return new Matrix(pathTransformation);
    }

    /**
     * Nulls bitmapCanvas first, so redrawPaths and prepareNextTask stop touching the bitmaps, then
     * recycles all nine, the template included.
     */
    private void disposeOfBitmaps() {
        bitmapCanvas = null;
        // A running task still draws into the temp bitmaps, so its drawing ends before they are
        // recycled.
        if (currentRenderingTask != null && currentRenderingTask.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                currentRenderingTask.get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "rendering task failed", e);
            }
        }
        recycleBitmap(bitmap);
        recycleBitmap(tempBitmap);

        recycleBitmap(upperBitmap);
        recycleBitmap(upperTempBitmap);

        recycleBitmap(lowerBitmap);
        recycleBitmap(lowerTempBitmap);

        recycleBitmap(cacheBitmap);
        recycleBitmap(cacheTempBitmap);

        recycleBitmap(templateBitmap);

        bitmap = null;
        tempBitmap = null;

        upperBitmap = null;
        upperTempBitmap = null;

        lowerBitmap = null;
        lowerTempBitmap = null;

        cacheBitmap = null;
        cacheTempBitmap = null;

        templateBitmap = null;
    }

    private void recycleBitmap(Bitmap image) {
        if (image != null) {
            if (!image.isRecycled()) {
                image.recycle();
            }
        }
    }

    /**
     * Drops listeners, frees the bitmaps and cancels a pending template load. onNoteSizeChanged
     * must run again before the view can render.
     */
    public void releaseResources() {
        notificationsListener = null;
        disposeOfBitmaps();
        listeners.clear();
        disposable.dispose();
    }

    /**
     * Notified when setup recomputes the transformations and when no more rendering is pending.
     */
    public interface NotificationsListener {

        void onSizeChanged();

        void onRenderingFinished();
    }

    private NotificationsListener notificationsListener;

    public void setRenderingViewNotificationsListener(NotificationsListener listener) {
        notificationsListener = listener;
    }

    /**
     * Called when a batch finishes, before the layer bitmaps are swapped in.
     */
    public interface StrokeRendererCanvas {

        void clearRenderer();
    }

}
