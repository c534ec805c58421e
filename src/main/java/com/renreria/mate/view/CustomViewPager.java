/*
 * When swipeEnabled is false, both touch callbacks return false without calling ViewPager. Drags
 * then neither start a page scroll nor get consumed, and they reach other views. The two
 * setCurrentItem helpers still change the page.
 */
package com.renreria.mate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; the pages can then only be changed from code.
 */
public class CustomViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Scrolls to the position with animation; the variant below jumps to it directly.
     */
    public void setItemPositionWithAnimation(int position) {
        setCurrentItem(position, true);
    }

    public void setItemPositionNoAnimation(int position) {
        setCurrentItem(position, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because the check short-circuits, ViewPager's own intercept logic does not run at all
        // while swiping is off.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
