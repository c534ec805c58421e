/*
 * Abstract LinearLayout that declares ClickDelegate and leaves the click handling to subclasses.
 * It only forwards the four standard View constructors to LinearLayout, so subclasses can be
 * inflated from XML or built in code.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renreria.mate.controller.ClickDelegate;

/**
 * Base of the settings pages: a LinearLayout that hands its clicks to the settings controller.
 */
public abstract class BaseLinearLayoutView extends LinearLayout implements ClickDelegate {

    public BaseLinearLayoutView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form.
     */
    public BaseLinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLinearLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseLinearLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
