package com.renreria.mate.gesture;

import android.view.MotionEvent;

/**
 * Base of the listeners a {@link GestureHandler} reports to.
 */
public interface GestureListener {

    /**
     * Asked on the first touch of an interaction; false keeps the handler out of it.
     */
    boolean onGestureDetectionTriggered(MotionEvent event);

    /**
     * The handler was taken out of a running interaction (unregistered meanwhile).
     */
    void onGestureInterrupted();
}
