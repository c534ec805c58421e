// Stand-in for the swipe-layout library's com.daimajia.swipe.SwipeLayout (no registry serves the
// library), written for the members the tag manager calls.
package com.daimajia.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose last child (the surface) is dragged to the left to uncover the first child (the
 * bottom view) at the right edge. The open width is the bottom view's width. In PullOut mode the
 * bottom view slides in beside the surface; in LayDown mode it stays in place under it.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status { Middle, Open, Close }

    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    public interface SwipeDenier {
        boolean shouldDenySwipe(MotionEvent ev);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final List<SwipeDenier> swipeDeniers = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private ShowMode showMode = ShowMode.PullOut;
    /** How far the surface is moved to the left, from 0 (closed) to the bottom view's width (open). */
    private int offset;
    private Status lastStatus = Status.Close;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs and defStyleAttr go only to FrameLayout. The library's SwipeLayout also reads its own
     * XML attributes, such as show mode and drag edge, but this stub reads none.
     */
    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void addSwipeDenier(SwipeDenier denier) {
        swipeDeniers.add(denier);
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public void setShowMode(ShowMode showMode) {
        this.showMode = showMode;
        requestLayout();
    }

    public Status getOpenStatus() {
        int distance = getDragDistance();
        return offset <= 0 ? Status.Close : offset >= distance ? Status.Open : Status.Middle;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        moveTo(true, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        moveTo(false, smooth);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    private void moveTo(boolean open, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int target = open ? getDragDistance() : 0;
        if (smooth && isLaidOut()) {
            if (dragHelper.smoothSlideViewTo(surface, getPaddingLeft() - target, surface.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            dragHelper.abort();
            // Before the first measure the open width is unknown; onLayout clamps the offset to it.
            setOffset(open && target == 0 ? Integer.MAX_VALUE : target);
            layoutChildren();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offset = Math.min(offset, getDragDistance());
        layoutChildren();
    }

    /** Places the surface at the current offset and the bottom view at the right edge. */
    private void layoutChildren() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int left = getPaddingLeft() - offset;
        surface.layout(left, surface.getTop(), left + surface.getMeasuredWidth(), surface.getTop() + surface.getMeasuredHeight());
        layoutBottomView();
    }

    private void layoutBottomView() {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (bottom == null) {
            return;
        }
        int width = bottom.getMeasuredWidth();
        int left = showMode == ShowMode.PullOut ? surface.getRight() : getWidth() - getPaddingRight() - width;
        bottom.layout(left, bottom.getTop(), left + width, bottom.getTop() + bottom.getMeasuredHeight());
    }

    private void setOffset(int newOffset) {
        int oldOffset = offset;
        int distance = getDragDistance();
        offset = newOffset;
        for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
            if (oldOffset == 0 && newOffset > 0) {
                listener.onStartOpen(this);
            } else if (oldOffset == distance && newOffset < distance) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, -newOffset, 0);
        }
        Status status = getOpenStatus();
        if (status != lastStatus && status != Status.Middle) {
            lastStatus = status;
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                if (status == Status.Open) {
                    listener.onOpen(this);
                } else {
                    listener.onClose(this);
                }
            }
        }
    }

    private boolean isSwipeDenied(MotionEvent ev) {
        if (!isEnabled()) {
            return true;
        }
        for (SwipeDenier denier : swipeDeniers) {
            if (denier.shouldDenySwipe(ev)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSwipeDenied(ev)) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwipeDenied(ev)) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        /**
         * Only the surface can be captured, and only to slide left over a bottom view at the right
         * edge. The library also supports the other drag edges, each with its own bottom view.
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView() && getDragDistance() > 0;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getDragDistance();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(getPaddingLeft() - getDragDistance(), Math.min(getPaddingLeft(), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            setOffset(getPaddingLeft() - left);
            layoutBottomView();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            int distance = getDragDistance();
            boolean open = xvel < 0 || (xvel == 0 && offset > distance / 2);
            dragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? distance : 0), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }
}
