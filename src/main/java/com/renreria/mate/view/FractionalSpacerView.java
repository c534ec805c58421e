/*
 * Sizes a view as a fraction of the device display rather than of its parent. The construction
 * step reads each fraction, and which display dimension it scales, from XML attributes. onMeasure
 * first runs the normal measurement, then replaces each dimension that has a fraction with that
 * fraction times the chosen display width or height. A dimension left at NaN keeps its normally
 * measured size.
 */
package com.renreria.mate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.renreria.mate.R;

/**
 * This allows to define percentage of the screen for the height and width.
 * To get correct result apply match_parent to both layout_width and layout_height
 */

public class FractionalSpacerView extends View {

    /**
     * 0/0f evaluates to NaN, which marks an unset fraction. Tests must use Float.isNaN because NaN
     * never equals itself.
     */
    private static final float NO_FRACTION = 0/0f;

    public enum FractionMode {
        WIDTH(0),
        HEIGHT(1);

        private int mode;

        FractionMode(int mode) {
            this.mode = mode;
        }

       /**
        * This returns null for any integer other than the two defined modes.
        */
       public static  FractionMode getFractionMode(int mode){
           if (mode == WIDTH.mode){
               return WIDTH;
           }else if (mode == HEIGHT.mode){
               return HEIGHT;
           }

            return null;
        }
    }

    private Point displaySize = new Point();
    private float widthPercent;
    private float heightPercent;

    private FractionMode widthFractionMode;
    private FractionMode heightFractionMode;

    public FractionalSpacerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    private void parseAttributes(AttributeSet attrs) {
        // By default, width scales with the display width and height with the display height.
        // Either mode can be switched, so a height can be a fraction of the display width.
        widthFractionMode = FractionMode.WIDTH;
        heightFractionMode = FractionMode.HEIGHT;

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.FractionalSpacerView);
        widthPercent = NO_FRACTION;
        heightPercent = NO_FRACTION;

        final int indexCount = array.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = array.getIndex(i);

            if (attr == R.styleable.FractionalSpacerView_widthPercentage){
                // With a base and parent base of 1, getFraction returns the raw fraction, so 50%
                // yields 0.5.
                widthPercent = array.getFraction(attr, 1, 1, NO_FRACTION);

            } else if (attr == R.styleable.FractionalSpacerView_heightPercentage){
                heightPercent = array.getFraction(attr, 1, 1, NO_FRACTION);

            } else if (attr == R.styleable.FractionalSpacerView_widthFractionMode){
                widthFractionMode = FractionMode.getFractionMode(array.getInteger(attr, widthFractionMode.mode));

            } else if (attr == R.styleable.FractionalSpacerView_heightFractionMode){
                heightFractionMode = FractionMode.getFractionMode(array.getInteger(attr, heightFractionMode.mode));

            }
        }
        array.recycle();
    }

    /**
     * A NaN value restores the normally measured height. requestLayout makes onMeasure run again
     * with the new value.
     */
    public void setHeightPercentage(float heightPercentage){
        this.heightPercent = heightPercentage;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When neither fraction is set, the display lookup is skipped entirely.
        if (!Float.isNaN(widthPercent) || !Float.isNaN(heightPercent)) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getSize(displaySize);

            // For example, a widthPercent of 0.5 in WIDTH mode on a display 1080 pixels wide gives
            // a width of 540.
            int newWidth = Float.isNaN(widthPercent) ? getMeasuredWidth() : getFractionPixelSize(widthPercent, widthFractionMode, displaySize);
            int newHeight = Float.isNaN(heightPercent) ? getMeasuredHeight() : getFractionPixelSize(heightPercent, heightFractionMode, displaySize);
            setMeasuredDimension(newWidth, newHeight);
            setMinimumHeight(getMeasuredHeight());
        }
    }

    private static int getFractionPixelSize(float fractionSize, FractionMode mode, Point size) {
        int fractionPixelSize;
        switch (mode) {
            case HEIGHT:
                fractionPixelSize = size.y;
                break;
            case WIDTH:
                fractionPixelSize = size.x;
                break;
            default:
                return 0;
        }
        // Adding 0.5 before the int cast rounds to the nearest value for non-negative sizes. For
        // example, 0.333 of 1920 is 639.36, which gives 639, and 0.5 of 1081 is 540.5, which gives
        // 541.
        return ((int) ((fractionPixelSize * fractionSize) + 0.5f));
    }
}
