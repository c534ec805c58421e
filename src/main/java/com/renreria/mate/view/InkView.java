/*
 * Composes the note surface from an inflated layout and exposes its pieces to the screen that owns
 * it: a TextureView, a selection overlay, and a transformable group that holds the path rendering
 * view. onFinishInflate wires up the children and turns off drawing caches, so the getters and
 * transform helpers work only after inflation. Resetting zoom and pan goes to the note group,
 * while the zoom query reads the path rendering view. releaseResources frees the rendering and
 * selection views, detaches the surface listener and drops references, after which the rendering,
 * selection and group getters return null.
 */
package com.renreria.mate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.renreria.mate.R;

/**
 * InkView(Composite parent)
 * <p/>
 * TextureView (defined on top of RelativeLayout) which is used store and present animated ink strokes
 * <p/>
 * SelectionUI (defined on top of the texture view) which is used to select ink strokes and/or render dotted margins.
 * <p/>
 * RelativeLayout (defined on top of the SelectionUI) which hosts image and/or selected ink preview
 */
public class InkView extends FrameLayout {

    private static final boolean DEBUG = false;
    private static final String TAG = "InkView";

    private TransformablePathRenderingView noteViewGroup;
    private PathRenderingView pathRenderingView;
    private SelectionView selectionView;

    float[] values = new float[9];
    private TextureView textureView;
    private Matrix transformation;

    public InkView(Context context) {
        super(context);
    }

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children come from the ink_view layout and are attached to this frame, so the
        // lookups below work only after this inflate.
        LayoutInflater.from(getContext()).inflate(R.layout.ink_view, this, true);

        selectionView = findViewById(R.id.ink_view_selection_view);
        textureView = findViewById(R.id.ink_view_texture);
        // A non-opaque texture lets views beneath it show through its transparent areas.
        textureView.setOpaque(false);
        pathRenderingView = findViewById(R.id.ink_view_stroke_rendering_view);
        noteViewGroup = findViewById(R.id.ink_view_stroke_rendering_view_group);
        noteViewGroup.setUseBitmapCache(false);
        noteViewGroup.center(true, true);

        //We do not want Android Framework to cache the drawing
        setDrawingCacheEnabled(false);
        setAlwaysDrawnWithCacheEnabled(false);
        setChildrenDrawingCacheEnabled(false);
        setChildrenDrawnWithCacheEnabled(false);

        setDrawingCacheBackgroundColor(0xFF00FFFF);
        setWillNotCacheDrawing(true);
        setScrollContainer(false);
    }

    public void resetTransformations() {
        noteViewGroup.resetTransformations();
    }

    public boolean isTransformed() {
        return pathRenderingView.isTransformed();
    }

    /**
     * Delegate handling for ink view.
     */
    public boolean setSurfaceTextureListener(@NonNull TextureView.SurfaceTextureListener listener) {
        boolean delegated = false;
        if (textureView != null) {
            textureView.setSurfaceTextureListener(listener);
            delegated = true;
        }
        return delegated;
    }

    public SelectionView getSelectionView() {
        return selectionView;
    }

    private RectF textureViewRect;
    private RectF noteViewRect;

    /**
     * One RectF is reused across calls, so a caller that keeps the result will see it change on
     * the next call. The values are the texture view's layout position within this frame.
     */
    public RectF getTextureViewRect() {
        if (textureViewRect == null) {
            textureViewRect = new RectF(textureView.getLeft(), textureView.getTop(),
                    textureView.getRight(), textureView.getBottom());
        } else {
            textureViewRect.set(textureView.getLeft(), textureView.getTop(),
                    textureView.getRight(), textureView.getBottom());
        }
        return textureViewRect;
    }

    /**
     * These are the note group's untransformed bounds, unlike getNoteViewTransformedBounds, which
     * includes zoom and pan.
     */
    public RectF getNoteViewRect() {
        return noteViewGroup.getBaseBounds();
    }

    public RectF getNoteViewTransformedBounds() {
        return noteViewGroup.getTransformedBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }


    public PathRenderingView getPathRenderingView() {
        return pathRenderingView;
    }

    public TransformablePathRenderingView getNoteViewGroup() {
        return noteViewGroup;
    }

    /**
     * This reads the rendering view's field directly, so it must be called before
     * releaseResources.
     */
    public int getNoteOrientation() {
        return pathRenderingView.noteOrientation;
    }

    /**
     * Use to release any allocated resources.
     */
    public void releaseResources() {
        // Each child is released only if it is still present, so a second call does nothing except
        // clear the texture listener again.
        if (pathRenderingView != null) {
            pathRenderingView.releaseResources();
        }
        if (selectionView != null) {
            selectionView.releaseResources();
        }
        if (textureView != null) {
            // Clearing the listener stops surface callbacks from reaching the old listener after
            // release.
            textureView.setSurfaceTextureListener(null);
        }
        pathRenderingView = null;
        selectionView = null;
        noteViewGroup = null;
    }
}
