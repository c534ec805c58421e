/*
 * An image view that tints its image and its background from color state lists, picking the color
 * for the current drawable state or falling back to the list's default color. Colors come from
 * layout attributes in the constructor or from the setters. Whenever the drawable state, the
 * background or a color changes, the image gets a plain color filter and the background gets a
 * SRC_IN filter with the chosen color.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.renreria.mate.R;

public class TintableImageView extends AppCompatImageView {

    private static final String TAG = "TintableImageView";
    private static final boolean DEBUG = false;

    /**
     * Color list for the background; while null the background is left unfiltered.
     */
    private ColorStateList backgroundTintColor;
    /**
     * Color list for the image; while null, state changes leave the image color filter alone.
     */
    private ColorStateList tintColor;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, 0, 0);
        final int N = a.length();
        // Only attributes actually set in the layout are visited, so unset ones keep their null
        // defaults.
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.TintableImageView_foregroundColor) {
                tintColor = a.getColorStateList(attr);
            } else if (attr == R.styleable.TintableImageView_android_enabled) {
                // Falls back to enabled when the attribute has no boolean value.
                setEnabled(a.getBoolean(attr, true));
            } else if (attr == R.styleable.TintableImageView_backgroundColor) {
                backgroundTintColor = a.getColorStateList(attr);
            }
        }
        // The typed array must be recycled after the last read; nothing can be read from it after
        // this.
        a.recycle();
        // The background may already have been set during super construction, before the
        // background color was read just above, so it is tinted here.
        applyBackgroundTint();
    }

    public void setTintColor(ColorStateList tintColor) {
        this.tintColor = tintColor;
        // Passing null keeps whatever image filter is already applied; later state changes then
        // stop updating it.
        if (tintColor != null) {
            setColorFilter(tintColor.getColorForState(getDrawableState(), tintColor.getDefaultColor()));
        }
        applyBackgroundTint();
    }

    public void setBackgroundTintColor(int bkgColor) {
        // A single color applies in every drawable state.
        this.backgroundTintColor = ColorStateList.valueOf(bkgColor);
        applyBackgroundTint();
    }

    public void setBackgroundTintColor(ColorStateList backgroundTintColor) {
        this.backgroundTintColor = backgroundTintColor;
        applyBackgroundTint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintColor != null) {
            // The old filter is dropped before the color for the new state is applied.
            setColorFilter(null);
            setColorFilter(tintColor.getColorForState(getDrawableState(), tintColor.getDefaultColor()));
        }
        applyBackgroundTint();
    }

    @Override
    public void setBackground(Drawable background) {
        if (background != null) {
            // Mutating lets the color filter applied below affect only this view's drawable
            // instead of other drawables loaded from the same resource.
            background.mutate();
        }
        super.setBackground(background);
        applyBackgroundTint();
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (background != null) {
            background.mutate();
        }
        super.setBackgroundDrawable(background);
        applyBackgroundTint();
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The background inflated from the resource is tinted right after it is set.
        super.setBackgroundResource(resid);
        applyBackgroundTint();
    }

    private void applyBackgroundTint() {
        // Does nothing until both a background and a color list exist, so they can be set in
        // either order.
        if (getBackground() != null && backgroundTintColor != null) {
            final int color = backgroundTintColor.getColorForState(getDrawableState(), backgroundTintColor.getDefaultColor());
            // SRC_IN keeps the background's alpha shape and replaces its colors with the chosen
            // one.
            getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void printDrawableState(String msg) {
    }
}
