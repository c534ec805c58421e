/*
 * Draws a selection outline as a dashed stroke whose dash offset cycles through precomputed
 * phases, so the outline moves while displayed. The stored path is drawn through three matrices
 * from the parent, composed in the order selection, current selection, then path transformation,
 * under pathsLocker; hit testing uses the same composition. Translations are queued in two stages,
 * a pending pair and a current pair, so a delayed selection transformation waits until all queued
 * moves are applied.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.renreria.ink.utils.Utils;
import com.renreria.mate.R;

public class SelectionView extends PathRenderingView {

    private static final String TAG = SelectionView.class.getSimpleName();
    private static final boolean DEBUG = false;


    /**
     * Index into dashPathEffects for the next draw; it wraps to 0 after the last one.
     */
    private int phase;
    private Path path;
    private Paint paint;
    /**
     * Reused output of transforming path for drawing, so onDraw allocates no path.
     */
    private Path renderedPath;


    private int contourColor;
    private float contourWidth, dashLength;
    private DashPathEffect[] dashPathEffects;
    
    /**
     * Latest requested translation; the current pair holds the one to apply next and is filled
     * only when nothing is queued.
     */
    private float pendingTranslationX;
    private float pendingTranslationY;
    private float currentTranslationToApplyX;
    private float currentTranslationToApplyY;
    /**
     * Set when applyDelayedSelectionTransformation is blocked by pending moves; clearing those
     * moves then runs it.
     */
    private boolean isWaitingToApplyTranslation;

    /**
     * Scratch matrix shared by onDraw and isPointInsideSelectionContour, written only under
     * pathsLocker.
     */
    private Matrix temp = new Matrix();

    /**
     * Whether the redraw loop is running.
     */
    private boolean bDisplayed;



    public SelectionView(Context context) {
        super(context);
        initialize(context, null, 0, 0);
    }

    public SelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        initialize(context, attrs, 0, 0);
    }

    public SelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public SelectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Defaults are in dp converted to pixels and are overridden by styled attributes when given;
     * with null attrs only the defaults apply.
     */
    public void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {


        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Default values for selectionview contour stroke
        contourWidth = 2.0f * metrics.density;
        contourColor = Color.BLACK;
        dashLength = 4.0f * metrics.density;
        int dashPhases = 4;

        // override default with styleable view attributes
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectionView, defStyleAttr, defStyleRes);
            contourColor = a.getColor(R.styleable.SelectionView_contourColor, contourColor);
            contourWidth = a.getDimension(R.styleable.SelectionView_contourWidth, contourWidth);
            dashLength = a.getDimension(R.styleable.SelectionView_dashSize, dashLength);
            dashPhases = a.getInteger(R.styleable.SelectionView_dashPhases, dashPhases);
            a.recycle();
        }

        path = new Path();
        renderedPath = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(contourColor);

        initDashEffects(dashLength, dashPhases);
    }

    /**
     * Reallocates the array only if the count changes. Each effect uses equal on and off lengths
     * and a phase offset that steps down by one period divided by the count. With dashLength 8 and
     * 4 phases, the period is 16 and the offsets are 16, 12, 8 and 4, so each draw shifts the
     * dashes by 4 px.
     */
    private void initDashEffects(float dashLength, int dashPeriods) {
        if (dashPathEffects == null || dashPathEffects.length != dashPeriods) {
            dashPathEffects = new DashPathEffect[dashPeriods];
        }
        float[] intervals = new float[] {dashLength, dashLength};
        for (int i = 0 ; i < dashPeriods ; ++i) {
            dashPathEffects[i] = new DashPathEffect(intervals, (dashPeriods - i) * (2*dashLength / dashPeriods));
        }
        phase = 0;
    }
    
    /**
     * Sets a new contour's color to the View and forces its redraw.
     *
     * @param color An int, representing the new contour color
     */
    public void setContourColor(int color){
        contourColor = color;
        paint.setColor(contourColor);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (path == null) {
            return;
        }

        synchronized (pathsLocker) {

            paint.setStrokeWidth(contourWidth);
            // The post-increment uses this phase now and advances it; the wrap-around happens
            // after the lock.
            paint.setPathEffect(dashPathEffects[phase++]);
            
            // postConcat applies each later matrix after the earlier ones, so the selection
            // transformation acts first and pathTransformation last.
            temp.set(selectionTransformation);
            temp.postConcat(currentSelectionTransformation);
            temp.postConcat(pathTransformation);
            path.transform(temp, renderedPath);
            canvas.clipRect(canvasRect);
            canvas.drawPath(renderedPath, paint);
        }

        phase %= dashPathEffects.length;
        // While displayed, each draw schedules the next redraw 60 ms later.
        if (bDisplayed) {
            postDelayed(invalidateRunnable, 60);
        }
    }

    private Runnable invalidateRunnable = this::invalidate;


    public void display() {
        // Clears any queued redraw first, so repeated display calls keep a single chain; the phase
        // restarts from the first pattern.
        removeCallbacks(invalidateRunnable);
        phase = 0;
        post(invalidateRunnable);
        bDisplayed = true;
    }

    public void hide() {
        // Stops the chain and posts one redraw; the path itself is still drawn on that redraw
        // unless it has been reset.
        removeCallbacks(invalidateRunnable);
        bDisplayed = false;
        post(this::invalidate);
    }

    public boolean isDisplayed() {
        return bDisplayed;
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // Emptying the path before hide makes hide's redraw draw nothing.
        path.reset();
        hide();
    }

    public boolean isPointInsideSelectionContour(int x, int y) {
        boolean isPointInside = false;
        if (path != null && !path.isEmpty()) {
            // Transforms into a new path under the lock, then tests outside it; a null or empty
            // path gives false.
            Path path_ = new Path();
            synchronized (pathsLocker) {
                temp.set(selectionTransformation);
                temp.postConcat(currentSelectionTransformation);
                temp.postConcat(pathTransformation);
                path.transform(temp, path_);
            }
            isPointInside = Utils.isPointInsideClosedPath(path_, x, y);
        }
        return isPointInside;
    }

    public void updateSelectionPath(Path path) {
        // Copies the contents, so later changes to the caller's path have no effect here.
        this.path.set(path);
    }

    public void setPendingTranslations(int dx, int dy) {
        pendingTranslationX = dx;
        pendingTranslationY = dy;
        
        // The current pair is taken only when nothing is queued. For example, calls with (10, 5)
        // then (20, 5) leave current at (10, 5) and pending at (20, 5).
        if (currentTranslationToApplyX == 0 && currentTranslationToApplyY == 0) {
            currentTranslationToApplyX = dx;
            currentTranslationToApplyY = dy;
        }
    }


    public void applyDelayedSelectionTransformation() {
        // While any pending move exists, the apply is deferred and flagged;
        // clearPendingTranslations runs it later.
        if (pendingTranslationX != 0 || pendingTranslationY != 0) {
            isWaitingToApplyTranslation = true;
            return;
        }

        applyCurrentSelectionTransformation();
        isWaitingToApplyTranslation = false;
    }


    public void applyCurrentTransformation() {
        // Applies the current pair first and keeps pending unless it equals that pair. Continuing
        // the (10, 5)/(20, 5) example, this call applies (10, 5) and zeroes current. The next call
        // finds current zero, applies (20, 5) and clears pending, which runs any deferred
        // selection transformation.
        if (currentTranslationToApplyY != 0 || currentTranslationToApplyX != 0) {
            setCurrentSelectionTransformation(currentTranslationToApplyX, currentTranslationToApplyY);

            if (currentTranslationToApplyX == pendingTranslationX && currentTranslationToApplyY == pendingTranslationY) {
                clearPendingTranslations();
            }

            currentTranslationToApplyX = 0;
            currentTranslationToApplyY = 0;
        } else {
            if (pendingTranslationX != 0 || pendingTranslationY != 0) {
                setCurrentSelectionTransformation(pendingTranslationX, pendingTranslationY);
            }
            clearPendingTranslations();
        }
    }

    private void clearPendingTranslations() {
        pendingTranslationX = 0f;
        pendingTranslationY = 0f;

        if (isWaitingToApplyTranslation) {
            applyCurrentSelectionTransformation();
            isWaitingToApplyTranslation = false;
        }
    }
}
