package com.renreria.mate.gesture;

/**
 * Selection listener for the lasso: drags and long presses only. Taps and long press progress or
 * end are not handled, and an interruption needs no action.
 */
public interface LassoSelectionListener extends GestureListeners.SelectionGestureListener {

    @Override
    default boolean onSingleTapUp(SelectionGestureHandler gestureHandler) {
        return false;
    }

    @Override
    default boolean onSingleTapConfirmed(SelectionGestureHandler gestureHandler) {
        return false;
    }

    @Override
    default boolean onLongPressProgress(SelectionGestureHandler gestureHandler) {
        return false;
    }

    @Override
    default boolean onLongPressEnd(SelectionGestureHandler gestureHandler) {
        return false;
    }

    @Override
    default void onGestureInterrupted() {
    }
}
