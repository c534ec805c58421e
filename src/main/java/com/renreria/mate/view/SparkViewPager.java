package com.renreria.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The preview's pager of zoomable note pages. A pinch on a page can end with a pointer the pager
 * never saw go down, which makes ViewPager's intercept throw; such an event is not intercepted.
 */
public class SparkViewPager extends ViewPager {

    public SparkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
