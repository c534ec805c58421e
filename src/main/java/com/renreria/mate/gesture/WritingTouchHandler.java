/*
 * Turns the touch stream handed over by the gesture framework into single ink strokes for a
 * WritingTouchListener. Every start, move and end callback runs processTouchPoint on the latest
 * MotionEvent. When any pointer is a stylus, only that pointer draws; otherwise one finger is
 * chosen (the active pointer with the smallest x), and strokes are restarted or ended when that
 * choice changes. Listeners read firstInputSample and currentInputSample through the getters
 * during each callback. A timed exclusion rectangle placed around replaced or extra fingers, plus
 * a speed check, keeps a new finger-down from starting a stroke where another finger recently
 * landed.
 */
package com.renreria.mate.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.renreria.mate.util.TouchUtils;

public class WritingTouchHandler extends GestureHandler<WritingTouchListener> {
    private static final String TAG = WritingTouchHandler.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Size of the exclusion rectangle in dip. It is multiplied by density in the constructor and
     * whenever it is moved, so at density 2 it spans 1200 by 1200 pixels.
     */
    private static final int DIRTY_REGION_WIDTH = 600;
    private static final int DIRTY_REGION_HEIGHT = 600;
    /**
     * How long, in wall-clock milliseconds, a freshly placed exclusion rectangle blocks a new
     * finger-down inside it.
     */
    private static final long DIRTY_REGION_DURATION = 1000;
    /**
     * Speed limit in dip per second used by shouldDiscardEvent; at density 2, a finger-down
     * implying more than 20000 pixels per second is dropped.
     */
    private static final int MAX_DISCARD_DISTANCE_DIP = 10000;

    /**
     * Raw screen position and wall-clock time of the latest finger-down or finger-up, refreshed by
     * updateTouchPoint and read by the speed check.
     */
    private TouchUtils.TouchPointID currTouchPoint = new TouchUtils.TouchPointID();
    private RectF dirtyRegion;
    /**
     * Starts at 0, so the time test passes for the first finger-down.
     */
    private long lastDirtyRegionUpdateTime;

    /**
     * True while a finger stroke is open; finger MOVE and UP only reach the listener when it is
     * set. Stylus events ignore it.
     */
    private boolean isEnabled = false;

    /**
     * Pointer chosen by getHighestPointerId on the previous event. It is copied from
     * currHighestPointerId at the end of every processTouchPoint, so POINTER_DOWN and POINTER_UP
     * can tell whether the choice changed.
     */
    private int lastHighestPointerId = -1;
    private int currHighestPointerId = -1;

    /**
     * Finger pointer whose moves are forwarded; -1 means none, which blocks ACTION_MOVE.
     */
    private int activePointerId = -1;

    /**
     * Index of the first stylus pointer in the last event, or -1; isStylusEvent reads it.
     */
    private int currStylusIndex = -1;
    private int currFingerIndex = -1;

    /**
     * Position last sent to the listener; the stylus cancel path nudges it from there.
     */
    private PointF lastPoint = new PointF(-1, -1);

    /**
     * Both samples are allocated once and overwritten in place on each forwarded event; the first
     * one is set only when a stroke begins.
     */
    private InputSample firstInputSample = InputSample.obtain();
    private InputSample currentInputSample = InputSample.obtain();

    /**
     * Reset to landscape and multiplier 1 in onTouchInteractionStart, so pointer choice compares x
     * values and picks the smallest.
     */
    private boolean orientationPortrait;
    private int orientation = 0;

    private int directionMultiplier = 1;

    private float density;

    public WritingTouchHandler(final WritingTouchListener listener, int priority, float density) {
        super(listener, priority);
        this.density = density;
        this.dirtyRegion = new RectF(0, 0, DIRTY_REGION_WIDTH * density, DIRTY_REGION_HEIGHT * density);

    }

    /**
     * Tells the listener the stroke was cancelled and leaves the interaction; onGestureEvent also
     * ends up here.
     */
    @Override
    protected void cancelInteractionHandling() {
        listener.onTouchCancelled(true);
        setInInteraction(false);
    }

    /**
     * When isGestureHandled reports the given gesture event, this handler cancels its stroke and
     * leaves the interaction.
     */
    @Override
    protected void onGestureEvent(GestureHandler.GestureType gestureType, int eventType, long eventTime, boolean handled) {
        if (isGestureHandled(gestureType, eventType)) {
            cancelInteractionHandling();
        }

    }

    /**
     * Resets the orientation settings before the first event is processed, so every interaction
     * chooses pointers by the same rule.
     */
    @Override
    protected boolean onTouchInteractionStart(TouchInteractionHandler touchHandler) {
        orientationPortrait = false;
        directionMultiplier = 1;

        processTouchPoint(touchHandler);

        return true;
    }

    @Override
    protected boolean onTouchInteraction(TouchInteractionHandler touchHandler) {

        processTouchPoint(touchHandler);

        return true;
    }

    @Override
    protected boolean onTouchInteractionEnd(TouchInteractionHandler touchHandler) {

        processTouchPoint(touchHandler);

        return true;

    }

    /**
     * Picks the active pointer whose aligned coordinate times directionMultiplier is smallest:
     * with multiplier 1 in landscape, pointers at x 300 and 120 yield the one at 120. Ties keep
     * the earlier id in getActivePointerIds order, and no active pointers gives -1. Each id is
     * looked up in the event, so it must be present there.
     */
    private int getHighestPointerId(MotionEvent event, TouchInteractionHandler touchHandler) {

        int maxId = -1;
        float max = Float.MAX_VALUE;
        float orientationAlignedPosition;

        if (touchHandler.getActivePointerIds().length > 0) {
            maxId = touchHandler.getActivePointerIds()[0];
            orientationAlignedPosition = getOrientationAlignedPosition(event, event.findPointerIndex(maxId));
            max = orientationAlignedPosition;
        }

        for (int idCount = 1; idCount < touchHandler.getActivePointerIds().length; idCount++) {
            int currId = touchHandler.getActivePointerIds()[idCount];
            orientationAlignedPosition = getOrientationAlignedPosition(event, event.findPointerIndex(currId));
            if (directionMultiplier * orientationAlignedPosition < directionMultiplier * max) {
                max = orientationAlignedPosition;
                maxId = currId;
            }
        }

        return maxId;
    }

    /**
     * Builds a debug string of each pointer's x, y and size.
     */
    private String getPointCoordinates(MotionEvent event) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("x ");
            sb.append(event.getX(i));
            sb.append(" y ");
            sb.append(event.getY(i));
            sb.append(" s ");
            sb.append(event.getSize(i));
            sb.append("; ");
        }
        return sb.toString();
    }

    /**
     * Returns the first pointer index with the given tool type, or -1 when none matches.
     */
    private int getToolTypeIndex(MotionEvent event, int type) {
        int foundIndex = -1;

        for (int i = 0; i < event.getPointerCount(); i++) {
            if (event.getToolType(i) == type) {
                foundIndex = i;
                break;
            }
        }
        return foundIndex;
    }

    /**
     * Dispatches one event to the listener. A stylus anywhere in the event takes over. Finger
     * bookkeeping such as isEnabled and the exclusion rectangle is left untouched by stylus
     * events.
     */
    private void processTouchPoint(TouchInteractionHandler touchHandler) {
        int action;
        float currX;
        float currY;

        MotionEvent event = touchHandler.getLastEvent();
        action = event.getActionMasked();

        // check if stylus is in event
        // if yes -> this event is stylus event
        currStylusIndex = getToolTypeIndex(event, MotionEvent.TOOL_TYPE_STYLUS);
        currFingerIndex = getToolTypeIndex(event, MotionEvent.TOOL_TYPE_FINGER);

        // Stylus path: every action works on the first stylus pointer and needs no enable flag.
        if (currStylusIndex != -1) {
            // stylus is in event stream
            // use only stylus for inking
            int index = currStylusIndex;
            currX = event.getX(index);
            currY = event.getY(index);

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastPoint.set(currX, currY);
                    firstInputSample.set(event, index);
                    currentInputSample.set(event, index);

                    listener.onTouchBegin(this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // shouldSendToInkingEngine returns true for every point, so each move is
                    // forwarded.
                    if (shouldSendToInkingEngine(currX, currY)) {
                        lastPoint.set(currX, currY);
                        currentInputSample.set(event, index);

                        listener.onTouchMove(this);
                    } else {
                        Log.d(TAG, "processTouchPoint() lastPoint: " + lastPoint + " / curr: " + "x: " + String.format("%f", currX) + ", y:" + String.format("%f", currY));
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    lastPoint.set(currX, currY);
                    currentInputSample.set(event, index);
                    listener.onTouchEnd(this);
                    break;

                // Only a button state of exactly PRIMARY or exactly SECONDARY (not both together)
                // ends the stroke normally instead of cancelling it.
                case MotionEvent.ACTION_CANCEL:
                    int buttonState = event.getButtonState();
                    if ((buttonState == MotionEvent.BUTTON_PRIMARY) || (buttonState == MotionEvent.BUTTON_SECONDARY)) {
                        currentInputSample.set(event, index);
                        // end the stroke at the last point shifted by 0.05 in x and y

                        lastPoint.x += 0.05f;
                        lastPoint.y += 0.05f;

                        currentInputSample.x = lastPoint.x;
                        currentInputSample.y = lastPoint.y;

                        listener.onTouchEnd(this);
                        // This break keeps a button cancel from falling through to
                        // onTouchCancelled.
                        break;
                    }

                    listener.onTouchCancelled(true);
                    break;

                default:
                    break;
            }

        } else {
            // stylus is not in event stream
            // use only finger for inking
            switch (action) {
                // Finger path: a new first touch clears pointer tracking. A stroke begins only
                // outside the exclusion rectangle, or once the rectangle is more than 1000 ms old,
                // and only if it passes the speed check.
                case MotionEvent.ACTION_DOWN: {
                    lastHighestPointerId = -1;
                    activePointerId = -1;
                    currHighestPointerId = -1;

                    boolean excludePoint = false;

                    // event.getX() and getY() give pointer index 0 in view coordinates, the same
                    // coordinates used to place the rectangle.
                    if (((System.currentTimeMillis() - lastDirtyRegionUpdateTime) > DIRTY_REGION_DURATION)
                            || !dirtyRegion.contains(event.getX(), event.getY())) {

                        updateTouchPoint(currTouchPoint, event);

                        float val;
                        float lastVal;

                        // The speed check runs only when the new down lies at or beyond the
                        // previous recorded point along the aligned axis (x, since portrait is
                        // off).
                        if (orientationPortrait) {
                            val = currTouchPoint.getY();
                            lastVal = currTouchPoint.getOldY();
                        } else {
                            val = currTouchPoint.getX();
                            lastVal = currTouchPoint.getOldX();
                        }

                        if (val * directionMultiplier >= lastVal * directionMultiplier) {
                            // For example, at density 2, covering 300 px in 10 ms gives 30000
                            // px/s, which exceeds 20000, so no stroke begins.
                            excludePoint = shouldDiscardEvent(currTouchPoint);
                        }

                        if (!excludePoint) {
                            // If the stroke is blocked, currHighestPointerId stays -1, so a later
                            // POINTER_DOWN treats the pointer choice as new.
                            currHighestPointerId = activePointerId = getHighestPointerId(event, touchHandler);

                            isEnabled = true;
                            int pointerIndex = event.findPointerIndex(currHighestPointerId);
                            currX = event.getX(pointerIndex);
                            currY = event.getY(pointerIndex);

                            lastPoint.set(currX, currY);
                            firstInputSample.set(event, pointerIndex);
                            currentInputSample.set(event, pointerIndex);

                            listener.onTouchBegin(this);
                        }
                    }
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    // Moves count only after a begin has set the active pointer.
                    if (isEnabled && (activePointerId != -1)) {
                        int pointerIndex = event.findPointerIndex(activePointerId);

                        currX = event.getX(pointerIndex);
                        currY = event.getY(pointerIndex);

                        if (shouldSendToInkingEngine(currX, currY)) {

                            lastPoint.set(currX, currY);
                            currentInputSample.set(event, pointerIndex);
                            listener.onTouchMove(this);
                        }
                    }
                }
                break;

                // Another finger lands. If the chosen pointer changes, any open stroke is
                // cancelled, the rectangle is centred on the old pointer, and a new stroke begins
                // on the new one. Otherwise the rectangle is centred on the finger that just
                // landed.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    currHighestPointerId = getHighestPointerId(event, touchHandler);

                    if (lastHighestPointerId != currHighestPointerId) {

                        if (isEnabled && (lastHighestPointerId != -1)) {
                            int lastPointerIndex = event.findPointerIndex(lastHighestPointerId);

                            // offsetTo takes the top-left corner, so half the scaled size is
                            // subtracted: at density 2, a pointer at (1000, 800) places the 1200
                            // by 1200 rectangle at (400, 200).
                            dirtyRegion.offsetTo(event.getX(lastPointerIndex) - density * (DIRTY_REGION_WIDTH / 2.0f),
                                    event.getY(lastPointerIndex) - density * (DIRTY_REGION_HEIGHT / 2.0f));
                            lastDirtyRegionUpdateTime = System.currentTimeMillis();

                            listener.onTouchCancelled(true);
                        }
                        activePointerId = currHighestPointerId;
                        isEnabled = true;

                        int pointerIndex = event.findPointerIndex(activePointerId);

                        currX = event.getX(pointerIndex);
                        currY = event.getY(pointerIndex);

                        lastPoint.set(currX, currY);
                        currentInputSample.set(event, pointerIndex);
                        firstInputSample.set(event, pointerIndex);

                        listener.onTouchBegin(this);

                    } else {

                        dirtyRegion.offsetTo(event.getX(event.getActionIndex()) - density * (DIRTY_REGION_WIDTH / 2.0f),
                                event.getY(event.getActionIndex()) - density * (DIRTY_REGION_HEIGHT / 2.0f));
                        lastDirtyRegionUpdateTime = System.currentTimeMillis();
                    }
                }
                break;

                // When the chosen pointer changes as a finger lifts, the stroke ends at the
                // previous pointer's position and stays disabled. The remaining finger starts no
                // stroke until another DOWN or POINTER_DOWN.
                case MotionEvent.ACTION_POINTER_UP: {
                    currHighestPointerId = getHighestPointerId(event, touchHandler);

                    if (lastHighestPointerId != currHighestPointerId && isEnabled) {
                        // the inking pointer changed, end the stroke at the previous one
                        isEnabled = false;
                        activePointerId = -1;

                        updateTouchPoint(currTouchPoint, event);

                        int pointerIndex = event.findPointerIndex(lastHighestPointerId);

                        currX = event.getX(pointerIndex);
                        currY = event.getY(pointerIndex);

                        lastPoint.set(currX, currY);
                        currentInputSample.set(event, pointerIndex);
                        listener.onTouchEnd(this);
                    }
                }
                break;

                // The last finger up ends an open stroke at the chosen pointer.
                case MotionEvent.ACTION_UP: {
                    if (isEnabled && (currHighestPointerId != -1)) {
                        isEnabled = false;

                        updateTouchPoint(currTouchPoint, event);

                        int pointerIndex = event.findPointerIndex(currHighestPointerId);

                        currX = event.getX(pointerIndex);
                        currY = event.getY(pointerIndex);

                        lastPoint.set(currX, currY);
                        currentInputSample.set(event, pointerIndex);
                        listener.onTouchEnd(this);
                    }
                }
                break;

                case MotionEvent.ACTION_CANCEL: {
                    listener.onTouchCancelled(true);
                }
                break;

                default:
                    break;
            } // end of switch

        } // end of else


        // Recorded for every event, stylus ones included, for the next POINTER_DOWN or POINTER_UP
        // comparison.
        lastHighestPointerId = currHighestPointerId;

    }

    public InputSample getCurrentInputSample() {
        return currentInputSample;
    }

    public InputSample getFirstInputSample() {
        return firstInputSample;
    }

    public boolean isStylusEvent() {
        return currStylusIndex != -1;
    }

    /**
     * Uses raw screen coordinates and wall-clock time, not the event's own time.
     */
    private void updateTouchPoint(TouchUtils.TouchPointID touchPointID, MotionEvent event) {
        touchPointID.setX(event.getRawX());
        touchPointID.setY(event.getRawY());

        touchPointID.setTimestamp(System.currentTimeMillis());
    }

    /**
     * Speed is distance over elapsed seconds between the current and old values the TouchPointID
     * reports, and a timestamp of -1 never discards. With equal timestamps, the division gives
     * infinity, which discards, unless the distance is also zero: then NaN compares false and the
     * point is kept.
     */
    private boolean shouldDiscardEvent(TouchUtils.TouchPointID touchPointID) {
        if (touchPointID.getTimestamp() == -1) {
            return false;
        }

        double timeDelta = (touchPointID.getTimestamp() - touchPointID.getOldTimestamp()) / 1000.0;
        double spaceDelta = Math.sqrt(
                Math.pow(touchPointID.getX() - touchPointID.getOldX(), 2) +
                        Math.pow(touchPointID.getY() - touchPointID.getOldY(), 2));

        double pointerSpeed = spaceDelta / timeDelta;

        return pointerSpeed > (MAX_DISCARD_DISTANCE_DIP * density);
    }

    public void setOrientation(int interpolatedDegrees) {
        this.orientation = interpolatedDegrees;
    }

    /**
     * Returns x unless portrait is set, in which case it returns y.
     */
    private float getOrientationAlignedPosition(MotionEvent event, int pointerIndex) {
        if (!orientationPortrait) {
            return event.getX(pointerIndex);
        }

        return event.getY(pointerIndex);
    }

    /**
     * Accepts every point.
     */
    private boolean shouldSendToInkingEngine(float currX, float currY) {
        return true;
    }
}
