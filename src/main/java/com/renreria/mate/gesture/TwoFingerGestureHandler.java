package com.renreria.mate.gesture;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * Recognises a two-finger gesture. Listener callbacks receive this handler, so listeners read the
 * focus, span and angle from its getters while the callback runs.
 */
public class TwoFingerGestureHandler extends GestureHandler<GestureListeners.TwoFingerGestureListener> {
    private static final String TAG = TwoFingerGestureHandler.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Compared against MotionEvent event times, which are in milliseconds, so the second finger
     * must arrive within 30 s of the first touch.
     */
    private static final int SECOND_POINTER_DETECTION_TIMEOUT = 30000;
    private PointF currPoint0 = new PointF();
    private PointF currPoint1 = new PointF();
    private int mActivePointer0;
    private int mActivePointer1;
    private boolean mGestureInProgress;
    private boolean mSinglePointerMode;
    private float mPrevFingerDiffX;
    private float mPrevFingerDiffY;
    private float mCurrFingerDiffX;
    private float mCurrFingerDiffY;
    private float mPrevLen;
    private float mCurrLen;
    private float mStartLen;
    private float mCurrAngle;
    private float mFocusX;
    private float mFocusY;
    private float mFocusOffsetX;
    private float mFocusOffsetY;
    private float mStartFocusX;
    private float mStartFocusY;
    private long currentEventTime;
    private long interactionStartTime;


    public TwoFingerGestureHandler(final GestureListeners.TwoFingerGestureListener listener, int priority) {
        super(listener, false, priority);
    }

    /**
     * Get the original focus point for the two-finger gesture.
     *
     * @return Returns the X coordinate of the original two-finger gesture focus
     * point.
     */
    public float getStartFocusX() {
        return mStartFocusX;
    }

    /**
     * Get the original focus point for the two-finger gesture.
     *
     * @return Returns the Y coordinate of the original two-finger gesture focus
     * point.
     */
    public float getStartFocusY() {
        return mStartFocusY;
    }

    /**
     * Returns every field to the idle state. A pointer id of -1 means no pointer is tracked, and
     * mStartLen of -1 means the start span is not yet known.
     */
    private void reset() {
        mActivePointer0 = -1;
        mActivePointer1 = -1;
        mGestureInProgress = false;
        mSinglePointerMode = false;
        mFocusX = 0;
        mFocusY = 0;
        mPrevFingerDiffX = 0;
        mPrevFingerDiffY = 0;
        mCurrFingerDiffX = 0;
        mCurrFingerDiffY = 0;
        mCurrLen = 0;
        mPrevLen = 0;
        mStartLen = -1;
        mFocusOffsetX = 0;
        mFocusOffsetY = 0;
    }

    public boolean isSinglePointerMode() {
        return mSinglePointerMode;
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler touchHandler) {
        reset();
        // Only the first finger is known at this point. The second id stays -1 until a second
        // pointer shows up.
        mActivePointer0 = touchHandler.getActivePointerIds()[0];
        interactionStartTime = touchHandler.getLastEvent().getEventTime();

        return true;
    }

    /**
     * Returns the first active pointer id that differs from excludedId, or -1 if there is none.
     * Passing -1 takes the first active id, because Android pointer ids are never negative.
     */
    private int findNewActivePointerId(TouchInteractionHandler touchHandler, int excludedId) {
        int id = -1;
        for (int i : touchHandler.getActivePointerIds()) {
            if (i != excludedId) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * The start focus is re-based whenever the tracked pair changes, so travelled distance is
     * measured from the pair actually in use.
     */
    private void adjustStartPositions(TouchInteractionHandler touchHandler) {
        int index0 = touchHandler.findPointerIndex(mActivePointer0);
        int index1 = touchHandler.findPointerIndex(mActivePointer1);
        mStartFocusX = touchHandler.getFocusX(index0, index1);
        mStartFocusY = touchHandler.getFocusY(index0, index1);

    }

    private void updateTouchPoints(TouchInteractionHandler touchHandler) {
        int index0 = touchHandler.findPointerIndex(mActivePointer0);
        int index1 = touchHandler.findPointerIndex(mActivePointer1);
        currPoint0 = touchHandler.getCurrentPointerLocation(index0);
        currPoint1 = touchHandler.getCurrentPointerLocation(index1);
    }

    public float getX0() {
        return currPoint0 != null ? currPoint0.x : -1;
    }

    public float getY0() {
        return currPoint0 != null ? currPoint0.y : -1;
    }

    public float getX1() {
        return currPoint1 != null ? currPoint1.x : -1;
    }

    public float getY1() {
        return currPoint1 != null ? currPoint1.y : -1;
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler touchHandler) {
        int activePointerCount = touchHandler.getPointerCount();
        boolean activePointer1 = touchHandler.pointerIsActive(mActivePointer0);
        boolean activePointer2 = touchHandler.pointerIsActive(mActivePointer1);

        if (!mGestureInProgress) {
            // The attempt is abandoned for good when a second finger never came within the
            // timeout, or when a third finger joined.
            if (touchHandler.getLastEvent().getEventTime() - interactionStartTime > SECOND_POINTER_DETECTION_TIMEOUT || activePointerCount > 2) {
                setInInteraction(false);
                return false;
            }

            // We're still waiting for two fingers
            if (activePointerCount == 2) {
                // Replace any tracked id whose pointer is no longer active, so that both ids name
                // the two pointers now down.
                if (!activePointer1 && !activePointer2) {
                    mActivePointer0 = findNewActivePointerId(touchHandler, -1);
                    mActivePointer1 = findNewActivePointerId(touchHandler, mActivePointer0);
                    adjustStartPositions(touchHandler);
                } else if (!activePointer1) {
                    mActivePointer0 = findNewActivePointerId(touchHandler, mActivePointer1);
                    adjustStartPositions(touchHandler);
                } else if (!activePointer2) {
                    mActivePointer1 = findNewActivePointerId(touchHandler, mActivePointer0);
                    adjustStartPositions(touchHandler);
                }
                // Metrics must be current before onTwoFingerStart, because the listener reads them
                // through the getters.
                updateMetrics(touchHandler);
                if (mStartLen == -1 || mStartLen == 0) {
                    // start length not known yet, use the current one
                    mStartLen = mCurrLen;
                }
                // Event 1 is always dispatched before the listener decides. Event 3 follows if the
                // listener accepts, and event 2 follows if it declines.
                dispatchGestureEvent(GestureHandler.GestureType.CONTINUOUS,
                        1,
                        interactionStartTime);
                currentEventTime = touchHandler.getLastEvent().getEventTime();
                mGestureInProgress = listener.onTwoFingerStart(this);

                if (mGestureInProgress) {
                    dispatchGestureEvent(GestureHandler.GestureType.CONTINUOUS,
                            3,
                            interactionStartTime);

                    return true;
                }
                dispatchGestureEvent(GestureHandler.GestureType.CONTINUOUS,
                        2,
                        interactionStartTime);
            }
            return false;
        }

        // A gesture in progress keeps going while at least one of the two tracked fingers is still
        // down; updateMetrics then switches to single-pointer mode.
        if (!activePointer1 && !activePointer2) {
            currentEventTime = touchHandler.getLastEvent().getEventTime();
            // All fingers went up, finish up.
            listener.onTwoFingerEnd(this);
            reset();

        } else {

            // Continue with the gesture.
            updateMetrics(touchHandler);
            currentEventTime = touchHandler.getLastEvent().getEventTime();
            listener.onTwoFingerMove(this);
        }

        return true;
    }

    @Override
    protected void cancelInteractionHandling() {
        if (mGestureInProgress) {
            // No MotionEvent is available here. uptimeMillis uses the same time base as
            // MotionEvent event times.
            currentEventTime = SystemClock.uptimeMillis();
            listener.onTwoFingerEnd(this);
            reset();
        }
        setInInteraction(false);
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler touchHandler) {
        boolean result = false;
        if (mGestureInProgress) {
            currentEventTime = touchHandler.getLastEvent().getEventTime();
            listener.onTwoFingerEnd(this);
            reset();
            result = true;
        }

        return result;

    }

    /**
     * If only one tracked finger remains, the focus follows that finger. mFocusOffset absorbs the
     * jump so that getFocusX/Y stay continuous. Example: the midpoint is at 100, one finger lifts,
     * and the other is at 80. The offset becomes 20 and getFocusX still returns 100.
     */
    private void updateMetrics(TouchInteractionHandler touchHandler) {
        int index0 = touchHandler.findPointerIndex(mActivePointer0);
        int index1 = touchHandler.findPointerIndex(mActivePointer1);

        int singlePointerIndex = -1;
        if ((index0 != -1) && (index1 == -1)) {
            singlePointerIndex = index0;
        } else if ((index0 == -1) && (index1 != -1)) {
            singlePointerIndex = index1;
        }

        if (singlePointerIndex != -1) {
            mSinglePointerMode = true;
            PointF currentPointerLocation = touchHandler.getCurrentPointerLocation(singlePointerIndex);
            // The offset is taken only on the first single-pointer update, because the spans are
            // zeroed below. It is also skipped when the last two-finger span on that axis was
            // exactly 0.
            if (mCurrFingerDiffX != 0) {
                mFocusOffsetX += mFocusX - currentPointerLocation.x;
            }
            if (mCurrFingerDiffY != 0) {
                mFocusOffsetY += mFocusY - currentPointerLocation.y;
            }
            mFocusX = currentPointerLocation.x;
            mFocusY = currentPointerLocation.y;
            mPrevFingerDiffX = mCurrFingerDiffX;
            mPrevFingerDiffY = mCurrFingerDiffY;
            // In single-pointer mode all current spans and the previous length read as 0.
            mPrevLen = mCurrFingerDiffX = mCurrFingerDiffY = mCurrLen = 0;

        } else {
            float px = mFocusX;
            float py = mFocusY;
            mFocusX = touchHandler.getFocusX(index0, index1);
            mFocusY = touchHandler.getFocusY(index0, index1);
            // When the second finger returns, the new midpoint would make the focus jump, so the
            // difference is added to the offset. Example: offset 20 and focus 90 give 110. The new
            // midpoint is 120, so the offset becomes -10 and the result is still 110.
            if (mSinglePointerMode) {
                mFocusOffsetX += px - mFocusX;
                mFocusOffsetY += py - mFocusY;
                mSinglePointerMode = false;
            }
            mPrevFingerDiffX = touchHandler
                    .getPreviousPointerSpanX(index0, index1);
            mPrevFingerDiffY = touchHandler
                    .getPreviousPointerSpanY(index0, index1);
            mCurrFingerDiffX = touchHandler
                    .getCurrentPointerSpanX(index0, index1);
            mCurrFingerDiffY = touchHandler
                    .getCurrentPointerSpanY(index0, index1);
            mCurrLen = touchHandler.getCurrentPointerSpan(index0, index1);
            mPrevLen = touchHandler.getPreviousPointerSpan(index0, index1);

            // Must run after the span fields are set, because updateAngle reads them.
            updateAngle();
            updateTouchPoints(touchHandler);
        }

    }

    private void updateAngle() {
        float x = getCurrentSpanX();
        float y = getCurrentSpanY();
        // Angle of the vector between the two fingers, in the range -π to π.
        mCurrAngle = (float) Math.atan2(y, x);
    }

    /**
     * Return the X coordinate of the current focus point of the two-finger
     * gesture.
     *
     * @return The X coordinate in pixels.
     */

    public float getFocusX() {
        return mFocusX + mFocusOffsetX;
    }

    /**
     * Return the Y coordinate of the current focus point of the two-finger
     * gesture.
     *
     * @return The Y coordinate in pixels.
     */

    public float getFocusY() {
        return mFocusY + mFocusOffsetY;
    }

    /**
     * Return the X travelled distance of the two-finger gesture.
     *
     * @return The X distance between original focus and current focus
     * in pixels.
     */
    public float getTravelledDistanceX() {
        return mFocusX + mFocusOffsetX - mStartFocusX;

    }

    /**
     * Return the Y travelled distance of the two-finger gesture.
     *
     * @return The Y distance between original focus and current focus
     * in pixels.
     */
    public float getTravelledDistanceY() {
        return mFocusY + mFocusOffsetY - mStartFocusY;
    }

    /**
     * Return the total travelled distance of the two-finger gesture.
     *
     * @return The traveller distance between original focus and current focus
     * in pixels.
     */
    public float getTravelledDistance() {
        float a = getTravelledDistanceX()
                * getTravelledDistanceX()
                + getTravelledDistanceY()
                * getTravelledDistanceY();
        return (float) Math.sqrt(a);
    }

    /**
     * Return the distance in pixels between the two fingers.
     *
     * @return The distance in pixels.
     */
    public float getCurrentSpan() {
        return mCurrLen;
    }

    /**
     * Return the X distance in pixels between the two fingers.
     *
     * @return The X distance in pixels.
     */
    public float getCurrentSpanX() {
        return mCurrFingerDiffX;
    }

    /**
     * Return the Y distance in pixels between the two fingers.
     *
     * @return The Y distance in pixels.
     */
    public float getCurrentSpanY() {
        return mCurrFingerDiffY;
    }

    /**
     * Return the previous distance in pixels between the two fingers.
     *
     * @return The distance in pixels.
     */
    public float getPreviousSpan() {
        return mPrevLen;
    }

    /**
     * Return the previous X distance in pixels between the two fingers.
     *
     * @return The X distance in pixels.
     */
    public float getPreviousSpanX() {
        return mPrevFingerDiffX;
    }

    /**
     * Return the previous Y distance in pixels between the two fingers.
     *
     * @return The Y distance in pixels.
     */
    public float getPreviousSpanY() {
        return mPrevFingerDiffY;
    }

    /**
     * Returns the current angle of the two-finger gesture, in radians.
     *
     * @return The current angle of the two-finger gesture, in radians.
     */
    public float getCurrAngle() {
        return mCurrAngle;
    }

    public long getCurrentEventTime() {
        return currentEventTime;
    }
}
