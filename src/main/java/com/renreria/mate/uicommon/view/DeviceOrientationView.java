/*
 * Lays out its child buttons evenly around a circle and tracks which one is selected, as a
 * single-choice picker. After inflation it looks up four image buttons by id and gives each a
 * distinct image level, so one level-list drawable can show a different picture per button. Any
 * child click first passes through a shared wrapper listener, which marks that child selected and
 * records its id before forwarding to an optional outer listener. onMeasure stores the largest
 * child size in fields that layoutChildren later reads to position each child on the circle.
 */
package com.renreria.mate.uicommon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.renreria.mate.uicommon.R;

public class DeviceOrientationView extends FrameLayout {

    /**
     * Negative value means no radius was configured, so measuring adds no minimum size and layout
     * does not cap the circle.
     */
    private static final float DEFAULT_RADIUS = -1f;

    /**
     * Stays -1 until a direct child is selected.
     */
    private int selectedViewId = -1;

    /**
     * In pixels; taken from the layoutRadius attribute or the negative default scaled by density.
     */
    private float radius;
    private int maxChildWidth;

    private ImageButton portrait;
    private ImageButton reversePortrait;
    private ImageButton landscape;
    private ImageButton reverseLandscape;



    public DeviceOrientationView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DeviceOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DeviceOrientationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Written by onMeasure and read by layoutChildren, so layout depends on a preceding measure
     * pass.
     */
    int maxChildWidht = 0;
    int maxChildHeight = 0;

    /**
     * One instance is shared by all children; it updates the selection before the outer listener
     * runs, so that listener already sees the new selected state.
     */
    private static class OnChildClickListener  implements OnClickListener {

        private final DeviceOrientationView deviceOrientationView;
        private final OnClickListener listener;

        /* package */OnChildClickListener(DeviceOrientationView deviceOrientationView, OnClickListener listener) {
            this.deviceOrientationView = deviceOrientationView;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            this.deviceOrientationView.setSelectedView(v);
            if (this.listener != null) {
                this.listener.onClick(v);
            }
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        float density = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DeviceOrientationView, defStyle, 0);
            radius = a.getDimension(R.styleable.DeviceOrientationView_layoutRadius, DEFAULT_RADIUS * density);
            a.recycle();
        } else {
            radius = DEFAULT_RADIUS * density;
        }

        // The frame itself is not clickable, so taps are handled by the child buttons.
        setClickable(false);
    }

    public ImageButton getPortrait() {
        return this.portrait;
    }

    public ImageButton getReversePortrait() {
        return this.reversePortrait;
    }

    public ImageButton getLandscape() {
        return this.landscape;
    }

    public ImageButton getReverseLandscape() {
        return this.reverseLandscape;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Listener goes to the children instead of the frame, so its onClick receives the tapped
        // child rather than this view.
        setOnChildClickListener(l);
    }


    /**
     * Buttons are assigned only in onFinishInflate, so this must be called after inflation. Each
     * button gets its own Drawable instance, because one shared instance could hold only one of
     * the per-button levels.
     */
    public void setDrawableResource(int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), resourceId);
        portrait.setImageDrawable(drawable);
        drawable = ContextCompat.getDrawable(getContext(), resourceId);
        landscape.setImageDrawable(drawable);
        drawable = ContextCompat.getDrawable(getContext(), resourceId);
        reversePortrait.setImageDrawable(drawable);
        drawable = ContextCompat.getDrawable(getContext(), resourceId);
        reverseLandscape.setImageDrawable(drawable);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        portrait = findViewById(R.id.btnOrientationPortrait);
        reversePortrait = findViewById(R.id.btnOrientationReversePortrait);
        landscape = findViewById(R.id.btnOrientationLandscape);
        reverseLandscape = findViewById(R.id.btnOrientationReverseLandscape);
        // Levels must be set before the images are used so each button picks its own entry from a
        // level-list drawable.
        initLevels();
        // Installs the wrapper with no outer listener, so selection tracking works even if no
        // click listener is ever set.
        setOnChildClickListener(null);
    }

    private void initLevels() {
        portrait.setImageLevel(0);
        // Keeps each button's pressed and selected state independent of the frame's state.
        portrait.setDuplicateParentStateEnabled(false);
        landscape.setImageLevel(1);
        landscape.setDuplicateParentStateEnabled(false);
        reversePortrait.setImageLevel(2);
        reversePortrait.setDuplicateParentStateEnabled(false);
        reverseLandscape.setImageLevel(3);
        reverseLandscape.setDuplicateParentStateEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        final int minMeasureSpec;
        if (radius > 0) {
            // Diameter rounded to the nearest pixel, e.g. radius 40.2 gives (int)(80.4 + 0.5) =
            // 80.
            minMeasureSpec = (int) (radius * 2 + 0.5f);
        } else {
            minMeasureSpec = 0;
        }

        maxChildHeight = 0;
        maxChildWidht = 0;
        int childState = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                maxChildWidht = Math.max(maxChildWidht, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        final int childrenCount = Math.min(count, 3);
        // The size is a multiple of the largest child, with at most three children counted, and is
        // never below the diameter. For example, four 48 px children with no radius give 144 px in
        // each direction.
        final int maxActionButtonWidth = Math.max(minMeasureSpec, maxChildWidht * childrenCount);
        final int maxActionButtonHeight = Math.max(minMeasureSpec, maxChildHeight * childrenCount);

        // calculate width and height
        final int width = Math.max(maxActionButtonWidth, getSuggestedMinimumWidth());
        final int height = Math.max(maxActionButtonHeight, getSuggestedMinimumHeight());

        final int measuredWidth = resolveSizeAndState(width, widthMeasureSpec, childState);
        // Height state bits are shifted so resolveSizeAndState reports a too-small height in the
        // height half of the result.
        final int measuredHeight = resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Measured size is passed as right and bottom, so children are positioned in this view's
        // own coordinates, with no offset from l and t.
        layoutChildren(getMeasuredWidth(), getMeasuredHeight());
    }

    private void layoutChildren(int right, int bottom) {
        final float paddingLeft = getPaddingLeft();
        final float paddingRight = getPaddingRight();
        final float paddingTop = getPaddingTop();
        final float paddingBottom = getPaddingBottom();
        final float w2 = (right - paddingLeft - paddingRight) * 0.5f; // half content width
        final float h2 = (bottom - paddingTop - paddingBottom) * 0.5f; // half content height
        final int cw2 = maxChildWidht / 2;
        final int ch2 = maxChildHeight / 2;

        // Radius fits inside the padded content area and is capped further by the configured
        // radius when one is set.
        float r = Math.min(w2, h2);
        if (this.radius > 0) {
            r = Math.min(this.radius, r);
        }

        final int count = getChildCount();
        // Place the children evenly on a circle, the first one at the top
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Offsets center a smaller child inside the slot of the largest child, so every child
            // is centered on its point on the circle.
            final int rest2w = cw2 - child.getMeasuredWidth() / 2;
            final int rest2h = ch2 - child.getMeasuredHeight() / 2;

            // Radius is pulled in by half the largest child so children stay within r of the
            // center.
            double rw = r - (0.5f * maxChildWidht);
            double rh = r - (0.5f * maxChildHeight);
            // Starts at 90 degrees. Because dy is subtracted on screen, i = 0 sits at the top and
            // later children go counter-clockwise. With four children, i = 1 is at 180 degrees
            // (left), then bottom, then right.
            final double angle = (float) (((2f * Math.PI * i) / ((float) count)) + 90f * Math.PI / 180.0f);
            final float dx = (float) (rw * Math.cos((angle)));
            final float dy = (float) (rh * Math.sin((angle)));
            // Example: 144x144 content, no padding, 48 px children. Then w2 = 72, r = 72 and rw =
            // 48. For i = 0, dx = 0 and dy = 48, so left = 72 - 24 = 48 and top = 72 - 48 - 24 =
            // 0.
            final int left = (int) ((w2 + paddingLeft + dx) - cw2 + rest2w + 0.5f);
            final int top = (int) ((h2 + paddingTop - dy) - ch2 + rest2h + 0.5f);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    public void setOnChildClickListener(OnClickListener onClickListener) {
        final OnClickListener wrapped;
        if (onClickListener != null) {
            wrapped = new OnChildClickListener(this, onClickListener);
        } else {
            // selection is still tracked without an outer listener
            wrapped = new OnChildClickListener(this, null);
        }
        // Only the current children are wired; children added later get no listener.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            child.setOnClickListener(wrapped);
        }
    }

    public int getSelectedViewId() {
        return selectedViewId;
    }

    public void setSelectedViewId(int viewId) {
        // findViewById also searches deeper descendants; a match that is not a direct child just
        // clears every selection.
        setSelectedView(findViewById(viewId));
    }

    /**
     * Selects v if it is a direct child and deselects all others. If v is null or not a child,
     * everything is deselected and selectedViewId keeps its last value.
     */
    public void setSelectedView(View v) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child == v) {
                child.setSelected(true);
                selectedViewId = child.getId();
            } else {
                child.setSelected(false);
            }
        }
    }

    /**
     * Clears only the children's selected flags; getSelectedViewId still returns the last selected
     * id.
     */
    public void deselectViews() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(false);
        }
    }
}
