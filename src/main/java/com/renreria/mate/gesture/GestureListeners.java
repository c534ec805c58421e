/*
 * Groups the listener interfaces that the gesture handlers report to. Each one extends
 * GestureListener, so every listener also gets the detection and interruption calls from
 * GestureManager. Each callback receives the handler itself, and the listener reads the gesture's
 * current values from that handler.
 */
package com.renreria.mate.gesture;

/**
 * Listener interfaces of the gesture handlers in this package.
 */
public final class GestureListeners {

    /**
     * The private constructor means the class only holds the nested interfaces and is never
     * instantiated.
     */
    private GestureListeners() {
    }

    public interface PanGestureListener extends GestureListener {
        boolean onPanStart(PanGestureHandler panHandler);

        boolean onPan(PanGestureHandler panHandler);

        boolean onPanEnd(PanGestureHandler panHandler);
    }

    public interface ScaleGestureListener extends GestureListener {
        boolean onScaleStart(ScaleGestureHandler scaleHandler);

        boolean onScale(ScaleGestureHandler scaleHandler);

        boolean onScaleEnd(ScaleGestureHandler scaleHandler);

        boolean onScaleInteractionEnd(ScaleGestureHandler scaleHandler);

        boolean onPinch(ScaleGestureHandler scaleHandler);

        boolean onSpread(ScaleGestureHandler scaleHandler);
    }

    /**
     * Taps, long presses and drags all come through this one interface. LassoSelectionListener
     * supplies false-returning defaults for the tap and long press progress or end callbacks, so a
     * lasso implements only the drag and long press start callbacks.
     */
    public interface SelectionGestureListener extends GestureListener {
        boolean onSingleTapUp(SelectionGestureHandler gestureHandler);

        boolean onSingleTapConfirmed(SelectionGestureHandler gestureHandler);

        boolean onLongPressStart(SelectionGestureHandler gestureHandler);

        boolean onLongPressProgress(SelectionGestureHandler gestureHandler);

        boolean onLongPressEnd(SelectionGestureHandler gestureHandler);

        boolean onDragStart(SelectionGestureHandler gestureHandler);

        boolean onDrag(SelectionGestureHandler gestureHandler);

        boolean onDragEnd(SelectionGestureHandler gestureHandler);
    }

    public interface TwoFingerGestureListener extends GestureListener {
        boolean onTwoFingerStart(TwoFingerGestureHandler handler);

        boolean onTwoFingerMove(TwoFingerGestureHandler handler);

        boolean onTwoFingerEnd(TwoFingerGestureHandler handler);
    }
}
