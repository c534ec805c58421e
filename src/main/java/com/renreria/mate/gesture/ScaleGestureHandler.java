package com.renreria.mate.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.ViewConfiguration;

/**
 * Recognises two-finger scaling. A quick span change ending within PINCH_OR_SPREAD_GESTURE_TIMEOUT
 * is reported as a pinch or spread; a longer one is reported as a continuous scale ending in
 * onScaleEnd.
 */
public class ScaleGestureHandler extends GestureHandler<GestureListeners.ScaleGestureListener> {
    private static final boolean DEBUG = false;
    private static final String TAG = ScaleGestureHandler.class.getSimpleName();
    
    private static final int BORDER_SLOP = 30;
    
    private final float touchSlop;
    
    private Rect borderSlopRect = new Rect();
    private int pinchOrSpreadDetectionThreshold;
    private int pinchOrSpreadGestureThreshold;
    private static final int PINCH_OR_SPREAD_THRESHOLD = 15;
    private static final int PINCH_OR_SPREAD_GESTURE_THRESHOLD = 50;
    private static final int PINCH_OR_SPREAD_GESTURE_TIMEOUT = 80; //in millis
    
    /**
     * Compared against the event-time difference since the interaction started; past it, an
     * interaction that never captured a scale is given up.
     */
    private static final int SECOND_POINTER_DETECTION_TIMEOUT = 3000000;
    
    private boolean mGestureInProgress;
    private boolean mHasPinchedOrSpread = false;
    private boolean mHasCapturedGesture;
    private int mActivePointer0;
    
    private int mActivePointer1;
    private float mPointer0StartX, mPointer0StartY;
    private float mPointer1StartX, mPointer1StartY;
    private long mScaleStartTime;
    private long interactionStartTime;
    private float mFocusX, mFocusY;
    private float mPrevFingerDiffX, mPrevFingerDiffY;
    private float mCurrFingerDiffX, mCurrFingerDiffY;
    private float mCurrLen, mPrevLen;
    private float mStartLen;
    private float mPointer0DeltaX, mPointer0DeltaY;
    private float mPointer1DeltaX, mPointer1DeltaY;
    private PointF mCurrPt0;
    private PointF mCurrPt1;
    private PointF mPrevPt0;
    private PointF mPrevPt1;
    
    private Rect mScaleRect = new Rect();

    public ScaleGestureHandler(GestureListeners.ScaleGestureListener listener, Context context, int priority) {
        super(listener, false, priority);
        // Thresholds scale with display density times 1.5 and are rounded to whole pixels. At
        // density 2.0 the scale is 3.0, detection is (int)(15*3+0.5) = 45 px and the gesture
        // threshold is (int)(50*3+0.5) = 150 px.
        float scale = context.getResources().getDisplayMetrics().density*1.5f;
        pinchOrSpreadDetectionThreshold = (int) (PINCH_OR_SPREAD_THRESHOLD*scale +0.5f);
        pinchOrSpreadGestureThreshold = (int) (PINCH_OR_SPREAD_GESTURE_THRESHOLD*scale+0.5f); 
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * ViewConfiguration.get(context).getScaledTouchSlop();
    }
    
    private void reset() {
        mFocusX = 0;
        mFocusY = 0;
        mPrevFingerDiffX = 0;
        mPrevFingerDiffY = 0;
        mCurrFingerDiffX = 0;
        mCurrFingerDiffY = 0;
        mCurrLen = 0;
        mPrevLen = 0;
        mStartLen = 0;
        mScaleRect.set(0, 0, 0, 0);
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler input) {
        // -1 marks a pointer slot as unassigned; the second slot stays -1 until a second finger
        // arrives.
        mActivePointer0 = -1;
        mActivePointer1 = -1;

        reset();
        
        mActivePointer0 = input.getActivePointerIds()[0];
        
        final PointF currentFirstPointerLocation = input.getCurrentPointerLocation(0);
        mPointer0StartX = currentFirstPointerLocation.x;
        mPointer0StartY = currentFirstPointerLocation.y;
        
        
        mScaleStartTime = input.getLastEvent().getEventTime();
        interactionStartTime = input.getLastEvent().getEventTime();
        
        return true;
    }
    
    private int findNewActivePointerId(TouchInteractionHandler input, int activePointer) {
        int newActivePointer = -1;
        for (int id : input.getActivePointerIds())
            if (id != activePointer) {
                newActivePointer = id;
                break;
            }
        return newActivePointer;
    }

    private void adjustStartPositions(TouchInteractionHandler input) {
        final PointF currentFirstPointerLocation = input.getCurrentPointerLocation(
                input.findPointerIndex(mActivePointer0));
        mPointer0StartX = currentFirstPointerLocation.x;
        mPointer0StartY = currentFirstPointerLocation.y;

        final PointF currentSecondPointerLocation = input.getCurrentPointerLocation(
                input.findPointerIndex(mActivePointer1));
        mPointer1StartX = currentSecondPointerLocation.x;
        mPointer1StartY = currentSecondPointerLocation.y;
    }
    

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler input) {
        final int pointerCount = input.getPointerCount();
        final boolean pointer0Down = input.pointerIsActive(mActivePointer0);
        final boolean pointer1Down = input.pointerIsActive(mActivePointer1);

        if (!mGestureInProgress) {
            // Only while no scale has been captured. Once one has, the handler keeps the
            // interaction however long it lasts.
            if (!mHasCapturedGesture && (input.getLastEvent().getEventTime() -interactionStartTime>SECOND_POINTER_DETECTION_TIMEOUT)){
                setInInteraction(false);
                return false;
            }
            if (pointerCount > 1) {
                // The second pointer is chosen once, as the first other active id. Start positions
                // are re-based to where both fingers are now, so movement is measured from the
                // moment the second finger landed.
                if (mActivePointer1 == -1 && pointer0Down) {
                    mActivePointer1 = findNewActivePointerId(input,mActivePointer0);
                    adjustStartPositions(input);
                }
                if (pointer0Down && pointer1Down) {
                    updateMetrics(input);
                    // A start span of 0 means unset; it is taken from the first two-pointer update
                    // and kept until reset.
                    if (mStartLen == 0)
                        mStartLen = mPrevLen;
                    if (hasPerformedPinchOrSpread(input)) {
                        // Event 1 is dispatched only before the first capture, and always before
                        // the listener is asked.
                        if (!mHasCapturedGesture)
                            dispatchGestureEvent(GestureType.CONTINUOUS, 1, interactionStartTime);
                        // Assignment, not comparison: the listener's answer decides whether
                        // scaling begins. On false the handler keeps testing on later events.
                        if (mGestureInProgress = listener.onScaleStart(this)) {
                            if (!mHasCapturedGesture)
                                dispatchGestureEvent(GestureType.CONTINUOUS, 3, interactionStartTime);
                            mScaleStartTime = input.getLastEvent().getEventTime();
                            mHasCapturedGesture = true;
                            return true;
                        } else {
                            dispatchGestureEvent(GestureType.CONTINUOUS, 2, interactionStartTime);
                        }
                    }

                }
            }
            // With both tracked pointers gone, the first slot moves to a remaining pointer and the
            // second is cleared, so the next two-finger contact picks a fresh pair.
            if (!pointer0Down && !pointer1Down) {
                listener.onScaleInteractionEnd(this);
                mActivePointer0 = findNewActivePointerId(input, -1);
                mActivePointer1 = -1;
            }
            return false;
        }

        // A pointer is associated with the gesture in progress and is not up
        if (pointer0Down && pointer1Down) {
            updateMetrics(input);
            // scale gesture in progress...
            listener.onScale(this);
        } else {
            // One tracked pointer has lifted. The final span is measured to where it lifted, since
            // only one pointer is left to measure against.
            updatePointerSpan(input);
            mHasPinchedOrSpread  = endGesture((int)(input.getLastEvent().getEventTime() - mScaleStartTime));
        }
        return true;
    }

    private boolean endGesture(int ellapsedTime) {
        boolean performPinchOrSpread = false;
        // A short gesture is treated as a flick. With start span 100 and final span 280 the
        // difference is 180; if that is over a 150 px threshold, onSpread is called.
        if (ellapsedTime<PINCH_OR_SPREAD_GESTURE_TIMEOUT) { //pinch or spread
            float diff = mCurrLen - mStartLen;
            float signum = Math.signum(diff);
            // diff * signum is the absolute difference, so pinch and spread share one threshold.
            if (diff * signum > pinchOrSpreadGestureThreshold) {
                if(diff>0){
                    performPinchOrSpread = listener.onSpread(this);
                }else{
                    performPinchOrSpread = listener.onPinch(this);
                }
            }
            if (performPinchOrSpread){ 
                dispatchGestureEvent(GestureType.INSTANT, 4, interactionStartTime);
            }
        }else{
            listener.onScaleEnd(this);
            performPinchOrSpread = false;
        }

        // Listeners run before this reset, so they see the final spans. Afterwards every span
        // getter returns 0.
        reset();
        mGestureInProgress = false;
        return performPinchOrSpread;
    }

    @Override
    protected void cancelInteractionHandling() {
        // onScaleInteractionEnd is sent on cancel only if a scale was in progress.
        if (mGestureInProgress) {
            listener.onScaleInteractionEnd(this);
            reset();
        }
        mGestureInProgress = false;
        mHasCapturedGesture = false;
        mHasPinchedOrSpread = false;
        setInInteraction(false);
    }
    
    private boolean hasPerformedPinchOrSpread(TouchInteractionHandler input) {
        final int pointer0Index = input.findPointerIndex(mActivePointer0);
        final int pointer1Index = input.findPointerIndex(mActivePointer1);
        mCurrPt0 = input.getCurrentPointerLocation(pointer0Index);
        mCurrPt1 = input.getCurrentPointerLocation(pointer1Index);
        
        float xPointerDeltaPosition = mCurrPt0.x - mPointer0StartX;
        float yPointerDeltaPosition = mCurrPt0.y - mPointer0StartY;
        float xPointerDeltaPosition2 = mCurrPt1.x - mPointer1StartX;
        float yPointerDeltaPosition2 = mCurrPt1.y - mPointer1StartY;

        // A negative product means the fingers moved in opposite directions on that axis. For
        // example, +10 and -12 on x give -120.
        float xNormalizedDeltaMultiplication = (xPointerDeltaPosition) * (xPointerDeltaPosition2);
        float yNormalizedDeltaMultiplication = (yPointerDeltaPosition) * (yPointerDeltaPosition2);
        
        // Opposite movement on either axis, or no net movement on both axes, counts only when the
        // span has changed by more than the detection threshold.
        if ((xNormalizedDeltaMultiplication < 0 && Math.abs(mStartLen - mCurrLen) > pinchOrSpreadDetectionThreshold)
                || (yNormalizedDeltaMultiplication < 0 && Math.abs(mStartLen - mCurrLen) > pinchOrSpreadDetectionThreshold)
                || (xNormalizedDeltaMultiplication == 0 && yNormalizedDeltaMultiplication == 0) && Math.abs(mCurrLen - mStartLen) > pinchOrSpreadDetectionThreshold) { //find if pointer distance grows, or pointer deltas are both null
            return true;
        }
        return false;
    }
    
    private boolean isNotInBorderSlop(PointF pointer) {
        return borderSlopRect.contains((int)pointer.x, (int)pointer.y);
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler input) {
        boolean consumed = mHasPinchedOrSpread;
        if (mGestureInProgress) {
            // A pinch or spread result marks the touch as consumed. Otherwise event 2 is sent and,
            // if a scale was captured, onScaleInteractionEnd decides consumption.
            mHasPinchedOrSpread = endGesture((int)(input.getLastEvent().getEventTime() - mScaleStartTime));
            if (!mHasPinchedOrSpread) dispatchGestureEvent(GestureType.INSTANT, 2, interactionStartTime);
            consumed = mHasPinchedOrSpread;
        }
        if (!mHasPinchedOrSpread && mHasCapturedGesture)
            consumed = listener.onScaleInteractionEnd(this);
        // All gesture flags are cleared so the next interaction starts from an uncaptured state.
        mHasCapturedGesture = false;
        mGestureInProgress = false;
        mHasPinchedOrSpread = false;
        return consumed;
    }
    
    
    private void updatePointerSpan(TouchInteractionHandler input) {
        // Measures from whichever tracked pointer is still down. mCurrPt1 then holds the lifted
        // pointer's last location.
        int activePointer = input.pointerIsActive(mActivePointer0)?mActivePointer0:mActivePointer1;
        final int pointerIndex = input.findPointerIndex(activePointer);
        mCurrPt0 = input.getCurrentPointerLocation(pointerIndex);
        mCurrPt1 = input.getLastPointerUpLocation();
        float moveDiffX = mCurrPt0.x - mCurrPt1.x;
        float moveDiffY = mCurrPt0.y - mCurrPt1.y;
        
        // The previous span keeps the last two-pointer span, so getPreviousSpan and getCurrentSpan
        // bracket the lift.
        mPrevLen = mCurrLen;
        mCurrLen = (float) Math.sqrt(moveDiffX * moveDiffX + moveDiffY * moveDiffY);
    }
    
    /**
     * Get the pointer locations <b>before</b> or at the  scale end (excluding the lifted pointer position)
     */
    public boolean getCurrPointers(PointF p1, PointF p2) {
        // Returns false until a two-pointer update has stored the locations.
        if (p1 == null || p2 == null || mCurrPt0 == null || mCurrPt1 == null)
            return false;
        p1.set(mCurrPt0.x, mCurrPt0.y);
        p2.set(mCurrPt1.x, mCurrPt1.y);
        return true;
    }
    
    
    private void updateMetrics(TouchInteractionHandler input) {
        final int pointerIndex0 = input.findPointerIndex(mActivePointer0);
        final int pointerIndex1 = input.findPointerIndex(mActivePointer1);

        mFocusX = input.getFocusX(pointerIndex0, pointerIndex1);
        mFocusY = input.getFocusY(pointerIndex0, pointerIndex1);

        mPrevFingerDiffX = input.getPreviousPointerSpanX(pointerIndex0,
                pointerIndex1);

        mPrevFingerDiffY = input.getPreviousPointerSpanY(pointerIndex0,
                pointerIndex1);

        mCurrFingerDiffX = input.getCurrentPointerSpanX(pointerIndex0,
                pointerIndex1);

        mCurrFingerDiffY = input.getCurrentPointerSpanY(pointerIndex0,
                pointerIndex1);

        mCurrLen = input.getCurrentPointerSpan(pointerIndex0, pointerIndex1);
        mPrevLen = input.getPreviousPointerSpan(pointerIndex0, pointerIndex1);
        
        mCurrPt0 = input.getCurrentPointerLocation(pointerIndex0);
        mCurrPt1 = input.getCurrentPointerLocation(pointerIndex1);
        mPrevPt0 = input.getPreviousPointerLocation(pointerIndex0);
        mPrevPt1 = input.getPreviousPointerLocation(pointerIndex1);
        
        mPointer0DeltaX = mCurrPt0.x - mPrevPt0.x;
        mPointer0DeltaY = mCurrPt0.y - mPrevPt0.y;

        mPointer1DeltaX = mCurrPt1.x - mPrevPt1.x;
        mPointer1DeltaY = mCurrPt1.y - mPrevPt1.y;
        
        final int leftBracket, rightBracket, topBracket, bottomBracket;
        // Orders the corners so left <= right and top <= bottom whichever finger is where.
        // Coordinates are truncated to int.
        if (mCurrPt0.x < mCurrPt1.x) {
            leftBracket = ((int)mCurrPt0.x);
            rightBracket = ((int)mCurrPt1.x);
        } else {
            leftBracket = ((int)mCurrPt1.x);
            rightBracket = ((int)mCurrPt0.x);
        }
        if (mCurrPt0.y < mCurrPt1.y) {
            topBracket = ((int)mCurrPt0.y);
            bottomBracket = ((int)mCurrPt1.y);
        } else {
            topBracket = ((int)mCurrPt1.y);
            bottomBracket = ((int)mCurrPt0.y);
        }
        
        mScaleRect.set(leftBracket, topBracket, rightBracket, bottomBracket);
    }

    /**
     * Get the X coordinate of the current gesture's focal point.
     * If a gesture is in progress, the focus refers to the gesture in progress
     * if more pointers are down, the focus refers to the centroid of their positions.
     * The position is described in raw screen coordinates relative to the top-left corner of the screen.
     * 
     * This value may be reused and should not be stored beyond the scope of a method call.
     *
     * @return The current gesture focus X coordinate
     */
    public float getFocusX() {
        return mFocusX;
    }

    /**
     * Get the Y coordinate of the current gesture's focal point.
     * If a gesture is in progress, the focus refers to the gesture in progress
     * if more pointers are down, the focus refers to the centroid of their positions.
     * The position is described in raw screen coordinates relative to the top-left corner of the screen.
     * 
     * This value may be reused and should not be stored beyond the scope of a method call.
     *
     * @return The current gesture focus Y coordinate.
     */
    public float getFocusY() {
        return mFocusY;
    }

    /**
     * Return the current distance between the two pointers forming the gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getCurrentSpan() {
        return mCurrLen;
    }

    /**
     * Return the start distance between the two pointers forming the gesture in progress.
     * 
     *
     * @return Distance between pointers in pixels.
     */
    public float getStartSpan() {
        return mStartLen;
    }

    /**
     * Return the current distance in the X coordinate between the two pointers forming the
     * gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getCurrentSpanX() {
        return mCurrFingerDiffX;
    }

    /**
     * Return the current distance in the Y coordinate between the two pointers forming the
     * gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getCurrentSpanY() {
        return mCurrFingerDiffY;
    }

    /**
     * Return the previous distance between the two pointers forming the gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getPreviousSpan() {
        return mPrevLen;
    }

    /**
     * Return the previous distance in the X coordinate between the two pointers forming the
     * gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getPreviousSpanX() {
        return mPrevFingerDiffX;
    }

    /**
     * Return the previous distance in the Y coordinate between the two pointers forming the
     * gesture in progress.
     *
     * @return Distance between pointers in pixels.
     */
    public float getPreviousSpanY() {
        return mPrevFingerDiffY;
    }
    
    public void getScaleRect(Rect scaleRect) {
        scaleRect.set(mScaleRect);
    }

    public boolean isPinch() {
        // Equal spans count as a spread, so after reset, with both spans 0, isSpread is true.
        return mCurrLen < mStartLen;
    }
    
    public boolean isSpread() {
        return !isPinch();
    }

    @Override
    public void onGestureEvent(GestureType gestureType, int eType,
            long interactionStartTime, boolean accepted) {
        // NO-OP
        
    }

    
}
