/*
 * A frame layout that hosts note child views and drives their zoom and pan. It keeps a base matrix
 * that fits the note area into the view and a supplementary matrix holding the user's zoom and
 * pan; their product is the display matrix, which is pushed to each NoteView child through
 * transform. The note area size comes from a fixed default or from setNoteInfo, is scaled to fit
 * the padded view and is passed to the children by setup. A size change marks the user transform
 * for reset on the next changed layout, which then rebuilds the base matrix and recenters.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.gesture.ZoomAndPanGestureListener;

import java.util.ArrayList;
import java.util.List;

public class TransformablePathRenderingView extends FrameLayout implements ZoomAndPanGestureListener.Transformable {

    private static final String TAG = "TransformablePathRenderingView";
    private static final boolean DEBUG = false;

    /**
     * Multiplier on the note-to-view size ratio, used when no max zoom was configured.
     */
    private static final float DEFAULT_MAX_ZOOM = 3.0f;
    /**
     * Step factor used by zoomIn and zoomOut without arguments.
     */
    static final float SCALE_RATE = 1.25F;
    static final float SCROLL_DELTA_THRESHOLD = 10.0f;

    private Runnable mOnLayoutRunnable = null;
    /**
     * Fits the note area into the view; rebuilt on changed layouts and on note changes.
     */
    protected Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after baseMatrix; getScale reads its x scale.
     */
    protected Matrix suppMatrix = new Matrix();
    /**
     * Reused output of getDisplayMatrix, overwritten on each call, so a returned reference changes
     * with later calls.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer reused by getValue.
     */
    private final float[] matrixValues = new float[9];
    /**
     * -1 until the first changed layout; setNoteInfo treats a positive width as the sign that
     * layout has happened.
     */
    protected int thisWidth = -1, thisHeight = -1;
    protected RectF displayRect = new RectF();
    protected RectF scrollRect = new RectF();
    protected Handler mHandler = new Handler();
    private boolean useBitmapCache;
    /**
     * Note area in unscaled coordinates with its origin at 0,0, sized by setupChildrenNoteViews.
     */
    protected RectF viewRect = new RectF();
    /**
     * Zero means unset: a zero maxZoom is computed lazily from calculateMaxZoom, and a zero
     * minZoom puts no lower bound on positive scales.
     */
    private float minZoom, maxZoom;
    private float noteWidth;
    private float noteHeight;
    /**
     * Note area mapped through the base matrix, filled by getProperBaseMatrix.
     */
    private RectF baseBounds = new RectF();
    /**
     * Set by size changes so that the next changed layout clears suppMatrix.
     */
    private boolean resetSupp = false;

    public TransformablePathRenderingView(Context context) {
        super(context);
        init(null);
    }

    public TransformablePathRenderingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet atts){
        if(atts!=null){
            TypedArray a = getContext().obtainStyledAttributes(atts, R.styleable.PathRendering, 0, 0);
            // Attributes missing from the layout read as 0, meaning no limit configured.
            maxZoom = a.getFloat(R.styleable.PathRendering_maxZoom,0F);
            minZoom = a.getFloat(R.styleable.PathRendering_minZoom,0F);
            a.recycle();
        }
        //note dimensions are dps
        final float density = getResources().getDisplayMetrics().density;
        // Default note size in dp converted to pixels, replaced by setNoteInfo; at density 2 the
        // note is 1184 by 1728 px.
        noteWidth = 592 * density;
        noteHeight = 864 * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        notifyNoteSizeChange(w,h);
        // The next changed layout discards the user zoom and pan.
        resetSupp = true;
        calculateNoteDimensions();
    }

    private void calculateNoteDimensions() {
        // E.g. a 1080 by 1600 padded area with a 1184 by 1728 note gives min(0.912, 0.926) =
        // 0.912, so the children are set up at about 1080.5 by 1576.8.
        final float scaleFactor = getScaleToFitFactor(noteWidth, noteHeight);
        final float width = noteWidth * scaleFactor + .5f;
        final float height = noteHeight * scaleFactor + .5f;
        setupChildrenNoteViews(width, height);
    }

    /**
     * Uses the measured size minus padding, so it only gives a usable scale after measurement;
     * before that it is 0 or below.
     */
    private float getScaleToFitFactor(float noteWidth, float noteHeight) {
        return Math.min((getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / noteWidth,
                (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / noteHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed layout rebuilds the matrices, so a relayout with the same bounds keeps
        // the current zoom.
        if (changed) {
            thisWidth = right - left;
            thisHeight = bottom - top;
            getProperBaseMatrix(baseMatrix);
            // The user zoom is discarded only after a size change, not on every layout change.
            if(resetSupp) {
                suppMatrix.reset();
                resetSupp = false;
            }
            center(true, true);
            // The runnable is cleared before running so it runs once even if it triggers another
            // layout.
            Runnable r = mOnLayoutRunnable;
            if (r != null) {
                mOnLayoutRunnable = null;
                r.run();
            }
            calculateNoteDimensions();
        }

    }

    public void setNoteInfo(Note note){
        populateNoteInfoOfNoteViews(note);
        final float density = getResources().getDisplayMetrics().density;
        // The note supplies its size in dp for the current orientation.
        noteHeight = note.getHeightDPForOrientation() * density;
        noteWidth = note.getWidthDPForOrientation() * density;
        calculateNoteDimensions();
        // The base matrix and centering are only redone once a layout has given the view a size.
        if (thisWidth > 0) {
            getProperBaseMatrix(baseMatrix);
            center(true, true);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracks the first back press so onKeyUp can decide whether to consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            // when zoomed in, back resets the scale to 1 instead
            if (getScale() > 1.0F) {
                zoomTo(1.0f);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public RectF getBounds() {
        return null;
    }

    @Override
    public RectF getTransformedBounds() {
        // Maps the unscaled note rectangle through the base and user matrices; the returned rect
        // is the shared displayRect field, overwritten on the next call.
        final Matrix matrix = getDisplayMatrix();
        displayRect.set(0, 0, viewRect.width(), viewRect.height());
        matrix.mapRect(displayRect);
        return displayRect;
    }

    @Override
    public Matrix getTransformation() {
        return suppMatrix;
    }

    /**
     * Along each requested axis, centers the note when it is smaller than the view, otherwise
     * pulls an edge that has moved inside the view back to the view edge. E.g. an 800 px tall note
     * with top 100 in a 1000 px view gets deltaY = (1000 - 800) / 2 - 100 = 0; a 1500 px note with
     * top 50 gets deltaY = -50.
     */
    public void center(boolean horizontal, boolean vertical) {

        final Matrix m = getDisplayMatrix();

        float deltaX = 0, deltaY = 0;

        RectF rect = new RectF(0, 0, viewRect.width(), viewRect.height());
        m.mapRect(rect);

        final float height = rect.height();
        final float width = rect.width();

        if (vertical) {
            final int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            final int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        // The correction goes into suppMatrix, so it stays part of the user's pan.
        postTranslate(deltaX, deltaY);
        transform(getDisplayMatrix(), useBitmapCache);
    }

    /**
     * whichValue is an index such as Matrix.MSCALE_X into the nine matrix values.
     */
    protected float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    public float getScale(Matrix matrix) {
        // The x scale stands for the zoom because the zoom code here scales x and y by equal
        // factors.
        return getValue(matrix, Matrix.MSCALE_X);
    }

    public float getScale() {
        // Zoom relative to the fitted note: 1 means no user zoom.
        return getScale(suppMatrix);
    }

    /**
     * Scales the note area to fit the view, capped at 4x per axis, and centers it; e.g. a 1080 by
     * 1920 view with a 1080 by 1576 note gives scale min(1, 1.218) = 1 and a vertical offset of
     * (1920 - 1576) / 2 = 172.
     */
    public void getProperBaseMatrix(Matrix matrix) {

        float viewWidth = getWidth();
        float viewHeight = getHeight();

        final float w = viewRect.width();
        final float h = viewRect.height();

        matrix.reset();

        // Fit the note.
        final float widthScale = Math.min(viewWidth / w, 4.0f);
        final float heightScale = Math.min(viewHeight / h, 4.0f);
        final float scale = Math.min(widthScale, heightScale);
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2F,
                (viewHeight - h * scale) / 2F);
        matrix.mapRect(baseBounds, viewRect);

    }

    public RectF getBaseBounds() {
        return baseBounds;
    }

    public Matrix getDisplayMatrix() {
        // Base first, then the user transform, so pan and zoom act in view pixels.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private float calculateMaxZoom(float multiplier) {
        // Relies on thisWidth and thisHeight from layout; e.g. a note area as large as the view
        // gives ratio 1 and, with multiplier 3, a max zoom of 3.
        float widthRation = viewRect.width() / (float) thisWidth;
        float heightRatio = viewRect.height() / (float) thisHeight;
        float max = Math.max(widthRation, heightRatio);
        return max * multiplier;
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        // A zero max zoom is computed on first use.
        if (maxZoom == 0) {
            maxZoom = calculateMaxZoom(DEFAULT_MAX_ZOOM);
        }
        if (scale > maxZoom) {
            scale = maxZoom;
        } else if (scale < minZoom) {
            scale = minZoom;
        }
        final float oldScale = getScale();
        // suppMatrix is scaled by the ratio so its scale ends at the clamped target; e.g. going
        // from 1.5 to 3 posts a factor of 2 around the given center.
        final float deltaScale = scale / oldScale;
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        transform(getDisplayMatrix(), useBitmapCache);
        center(true, true);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs, final ZoomAnimationListener endListener) {

        // Linear interpolation: the scale grows by incrementPerMs per elapsed millisecond, e.g.
        // from 1 to 2 over 200 ms it gains 0.005 per ms.
        final float incrementPerMs = (scale - getScale()) / durationMs;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();

        mHandler.post(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                // Elapsed time is clamped to the duration so the last step lands exactly on the
                // target scale before the listener is called.
                final float currentMs = Math.min(durationMs, now - startTime);
                final float target = oldScale + (incrementPerMs * currentMs);
                zoomTo(target, centerX, centerY);
                if (currentMs < durationMs) {
                    // Reposts itself on the handler until the duration has passed.
                    mHandler.post(this);
                } else {
                    if(endListener!=null)
                        endListener.onZoomAnimationEnd(TransformablePathRenderingView.this);
                }
            }

        });

    }

    public void zoomTo(float scale) {
        // Zooms about the view center.
        zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
    }

    public void setMaxZoom() {
        // Recomputes the max zoom from the current note and view sizes.
        this.maxZoom = calculateMaxZoom(DEFAULT_MAX_ZOOM);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMaxZoom() {
        return this.maxZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMinZoom() {
        return this.minZoom;
    }

    /**
     * Pans the point x,y to the view center, then zooms about the center so the point stays
     * centered; the pan is skipped when the requested scale is at or above the max zoom.
     */
    public void zoomToPoint(float scale, float x, float y) {

        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        // Pan to center first then zoom.

        if (maxZoom == 0) {
            maxZoom = calculateMaxZoom(DEFAULT_MAX_ZOOM);
        }
        if(scale < maxZoom)
            panBy(cx - x, cy - y);
        zoomTo(scale, cx, cy);
    }

    public void zoomIn() {
        zoomIn(SCALE_RATE);
    }

    public void zoomOut() {
        zoomOut(SCALE_RATE);
    }



    public void resetZoom(){
        // Dividing the current scale by itself brings the zoom back to 1; zoomOut then recenters
        // the note.
        zoomOut(getScale());
    }

    public void zoomIn(float rate) {
        if (maxZoom == 0) {
            maxZoom = calculateMaxZoom(DEFAULT_MAX_ZOOM);
        }
        if (getScale() >= maxZoom) {
            return; // Do nothing if we are already bigger then the max zoom
        }
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        // Zoom in to center of the view
        suppMatrix.postScale(rate, rate, cx, cy);
        transform(getDisplayMatrix(), useBitmapCache);
    }

    public void zoomOut(float rate) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        // The zoom is tried on a copy first; e.g. at scale 1.2 with rate 1.25 the trial gives
        // 0.96, below 1, so the user matrix is reset to scale 1 and its pan is dropped.
        Matrix tmp = new Matrix(suppMatrix);
        tmp.postScale(1F / rate, 1F / rate, cx, cy);
        if (getScale(tmp) < 1F) {
            // Puts scale back to 1 and moves translation to 0,0
            suppMatrix.setScale(1.0F, 1.0F, cx, cy);
        } else {
            suppMatrix.postScale(1F / rate, 1F / rate, cx, cy);
        }
        transform(getDisplayMatrix(), useBitmapCache);
        // Recenters because zooming out can leave the note off-center or with an edge inside the
        // view.
        center(true, true);

    }

    public void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    public void panBy(float dx, float dy) {

        RectF rect = getTransformedBounds();
        scrollRect.set(dx, dy, 0, 0);
        updateRect(rect, scrollRect);

        postTranslate(dx, dy);
        transform(getDisplayMatrix(), useBitmapCache);
    }

    /**
     * Adjusts scrollRect.left and top, which hold dx and dy, against rect, the current display
     * bounds: an axis where the note fits inside the view gets 0, and a move that would open a gap
     * at an edge is cut to reach that edge exactly, truncated to whole pixels. E.g. with top -100,
     * bottom 2000, view height 1920 and dy 150, top + dy = 50 is at least 0, so dy becomes 100 and
     * the top edge lands on 0.
     */
    protected void updateRect(RectF rect, RectF scrollRect) {
        if (rect == null) {
            return;
        }
        if (rect.top >= 0 && rect.bottom <= thisHeight) {
            scrollRect.top = 0;
        }

        if (rect.left >= 0 && rect.right <= thisWidth) {
            scrollRect.left = 0;
        }

        if (rect.top + scrollRect.top >= 0 && rect.bottom > thisHeight) {
            scrollRect.top = (int) (0 - rect.top);
        }

        if (rect.bottom + scrollRect.top <= thisHeight - 0 && rect.top < 0) {
            scrollRect.top = (int) (thisHeight - 0 - rect.bottom);
        }

        if (rect.left + scrollRect.left >= 0) {
            scrollRect.left = (int) (0 - rect.left);
        }

        if (rect.right + scrollRect.left <= thisWidth - 0) {
            scrollRect.left = (int) (thisWidth - 0 - rect.right);
        }
    }

    protected void onDraw(Canvas canvas) {
        // Refreshes displayRect from the current matrices before the children draw.
        getTransformedBounds();
        super.onDraw(canvas);
    }

    public void buildDrawingCache(boolean autoScale) {
        super.buildDrawingCache(autoScale);
        destroyDrawingCache();   
    }

    public Bitmap getDrawingCache() {
        return super.getDrawingCache();
    }

    public Bitmap getDrawingCache(boolean autoScale) {
        return super.getDrawingCache(autoScale);
    }

    public void postTranslateCenter(float dx, float dy) {
        postTranslate(dx, dy);
        center(true, true);
    }

    @Override
    public void transform(Matrix matrix, boolean useBitmapCache) {
        populateTransformation(matrix, useBitmapCache);
    }

    public void setUseBitmapCache(boolean useBitmapCache) {
        this.useBitmapCache = useBitmapCache;
        // Turning the cache off pushes the current display matrix at once; turning it on takes
        // effect on the next transform.
        if (!this.useBitmapCache) {
            transform(getDisplayMatrix(), useBitmapCache);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops the user zoom and pan; the base matrix stays.
        suppMatrix.reset();
    }

    private void setupChildrenNoteViews(float width, float height){
        viewRect.set(0, 0, width, height);
        List<NoteView> noteViews = getNoteViews();
        for (NoteView v : noteViews) {
           v.setup(width,height);
        }
    }

    private void populateNoteInfoOfNoteViews(Note note){
        List<NoteView> noteViews = getNoteViews();
        for (NoteView v : noteViews) {
            v.setNoteInfo(note);
        }
    }

    private void populateTransformation(Matrix matrix, boolean useBitmapCache){
        List<NoteView> noteViews = getNoteViews();
        for (NoteView v : noteViews) {
            v.transform(matrix, useBitmapCache);
        }
    }

    /**
     * Builds a new list on each call from the direct children that implement NoteView; the
     * forwarding methods ignore other children.
     */
    private List<NoteView> getNoteViews(){
       List<NoteView> views =  new ArrayList<>();
        for (int i = 0; i< getChildCount(); i++){
            View child = getChildAt(i);
            if(child instanceof NoteView)
                views.add((NoteView) child);
        }
        return views;
    }

    public void resetTransformations() {
        List<NoteView> views = getNoteViews();
        for (NoteView v : views) {
            v.resetTransformations();
        }

    }

    public void notifyNoteSizeChange(int width, int height){
        List<NoteView> viewList = getNoteViews();
        for (NoteView v : viewList) {
            v.onNoteSizeChanged(width,height);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Every direct child is invalidated, not only NoteViews.
        for (int i = 0;i<getChildCount(); i++) {
            View v = getChildAt(i);
                v.invalidate();
        }
    }
    /**
     * Contract for children that receive the note size, note data, size changes and the display
     * matrix from this container.
     */
    public interface NoteView extends ZoomAndPanGestureListener.Transformable {
        void setup(float width, float height);
        void setNoteInfo(Note note);
        void onNoteSizeChanged(int width, int height);
        void resetTransformations();
    }

    /**
     * Called by the animated zoomTo after its last step has run.
     */
    interface ZoomAnimationListener {
        void onZoomAnimationEnd(TransformablePathRenderingView view);
    }
}
