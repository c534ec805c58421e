/*
 * Sizes its wrap-content children to the note's aspect ratio, scaled to fit inside the container.
 * The note size comes from device preferences in dp and is converted to pixels once at
 * construction. The orientation, set by callers, decides whether width and height are swapped.
 * Measuring runs in two passes: the FrameLayout measures normally, then matching children are
 * measured again with exact sizes derived from the container's measured size.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.OrientationUtils;

/**
 * Interception layer container that simulate our page logic (note size and orientation) and
 * reference that don't depend on the dpi or size of the device that is running the app.
 */
public class NoteContainer extends FrameLayout {

    private float noteWidth;
    private float noteHeight;
    private int noteOrientation;

    public NoteContainer(Context context) {
        super(context);
        init();
    }

    public NoteContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoteContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NoteContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        DevicePreferences prefs = Preferences.getDevicePreferences(getContext());
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;

        // Convert the note dps to pixels, based on density scale
        this.noteWidth = prefs.getWidthDP() * scale;
        // Example: a 400 by 600 dp note on a density 2.0 screen becomes 800 by 1200 px. The values
        // are read only here, so later preference changes do not reach an existing view.
        this.noteHeight = prefs.getHeightDP() * scale;
        // Stays 0 until setNoteOrientation is called; OrientationUtils decides which ids count as
        // landscape.
        this.noteOrientation = 0;
    }

    public int getNoteOrientation() {
        return noteOrientation;
    }

    public void setNoteOrientation(int noteOrientationId) {
        this.noteOrientation = noteOrientationId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container must be measured first, because getScaleToFitFactor reads getMeasuredWidth
        // and getMeasuredHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int count = getChildCount();

        boolean isInLandscape = OrientationUtils.isInLandscape(noteOrientation);
        float originalWidth = isInLandscape ? this.noteHeight : this.noteWidth;
        float originalHeight = isInLandscape ? this.noteWidth : this.noteHeight;
        float scaleFactor = getScaleToFitFactor(originalWidth, originalHeight);

        // Adding 0.5 before truncating rounds to nearest. With an 800 by 1200 px note in a 1000 by
        // 1000 px container with no padding, the factors are 1.25 and 0.833; the smaller wins,
        // giving 667 by 1000.
        int desiredWidth = (int) (originalWidth * scaleFactor + 0.5f);
        int desiredHeight = (int) (originalHeight * scaleFactor + 0.5f);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Gone children are skipped unless measureAllChildren is set.
            if (getMeasureAllChildren() || child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Only children with WRAP_CONTENT in both dimensions get the note size; others
                // keep the measurement from the first pass.
                if (lp.width == LayoutParams.WRAP_CONTENT &&
                        lp.height == LayoutParams.WRAP_CONTENT) {
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        }
    }

    private float getScaleToFitFactor(float originalWidth, float originalHeight) {
        float scaleWidth = (this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight()) / originalWidth;
        float scaleHeight = (this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom()) / originalHeight;
        // Taking the smaller factor keeps the whole note inside the padded area while preserving
        // its aspect ratio.
        return Math.min(scaleWidth, scaleHeight);
    }
}
