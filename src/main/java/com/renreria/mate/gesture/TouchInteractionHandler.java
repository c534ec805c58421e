/*
 * Tracks up to five pointers across a stream of touch events, keeping for each fixed slot a
 * pointer id and that pointer's previous and current positions, so callers can read two-finger
 * span, span change and focus point. Each event must be passed to registerMotionEvent in arrival
 * order; it updates the slots, the velocity tracker, stylus state and the last down and up data,
 * and keeps a copy of the event. Velocity methods and pointerIsActive take pointer ids, while
 * location, span and focus methods take slot indices obtained from findPointerIndex. recycle
 * releases the copied event and the tracker and empties the slots.
 */
package com.renreria.mate.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Arrays;

/**
 *
 * Wrapper class for the MotionEvent to get touch handling.
 *
 */

public class TouchInteractionHandler {

    private static final String TAG = "TouchInteractionHandler";
    private static final boolean DEBUG = false;

    /**
     * Must equal the number of slots in mActivePointerIds that are not -1, since
     * getActivePointerIds sizes its result from it.
     */
    private int mActivePointerCount;
    /**
     * Slot table: index is a slot number, value is a pointer id or -1 for a free slot; the two
     * location arrays are indexed by the same slots.
     */
    private int[] mActivePointerIds = new int[5];
    private PointF[] mPreviousPointerLocations = new PointF[5];
    private PointF[] mCurrentPointerLocations = new PointF[5];

    private int mLastPointerDownId;
    private PointF mLastPointerDownLocation;
    private int mLastPointerUpId;
    private PointF mLastPointerUpLocation;
    private PointF mLastMotionEventRawLocation;

    private MotionEvent mLastEvent;

    private VelocityTracker mVelocityTracker;

    private int mStylusPointerId;
    private int stylusToolType;
    private boolean mStylusPrimaryButtonIsPressed;
    private boolean mStylusSecondaryButtonIsPressed;

    public TouchInteractionHandler() {
        init();
    }

    /**
     * Recycles the copied event and the tracker, then frees every slot; stored locations and last
     * down and up values are left as they were.
     */
    public void recycle() {
        if(mLastEvent != null) {
            mLastEvent.recycle();
            mLastEvent = null;
        }

        if(mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        init();
    }

    /**
     * -1 marks a free slot and no stylus, which findPointerIndex, registerActivePointer and the
     * stylus checks all rely on.
     */
    private void init() {
        mActivePointerCount = 0;
        mStylusPointerId = -1;
        Arrays.fill(mActivePointerIds, -1);
    }

    public int getPointerCount() {
        return mActivePointerCount;
    }

    /**
     * Copies the occupied slots in slot order into a packed array, so the position of an id in the
     * result is not its slot index.
     */
    public int[] getActivePointerIds() {
        int[] pointerIds = new int[mActivePointerCount];

        for(int i = 0, j = 0; i < mActivePointerIds.length; i++) {
            if(mActivePointerIds[i] != -1) {
                pointerIds[j] = mActivePointerIds[i];
                j++;
            }
        }

        return pointerIds;
    }

    /**
     * Takes a slot index, not a pointer id; returns null for -1 or for a free slot.
     */
    public PointF getPreviousPointerLocation(int pointerIndex) {
        return pointerIndex != -1 ? mPreviousPointerLocations[pointerIndex] : null;
    }

    public PointF getCurrentPointerLocation(int pointerIndex) {
        return pointerIndex != -1 ? mCurrentPointerLocations[pointerIndex] : null;
    }

    /**
     * Needs at least one registered event since construction or recycle, because the tracker is
     * created lazily; the value is from the last computeCurrentVelocity call, in pixels per
     * second.
     */
    public float getLastPointerVelocityX(int pointerId) {
        return mVelocityTracker.getXVelocity(pointerId);
    }

    public float getLastPointerVelocityY(int pointerId) {
        return mVelocityTracker.getYVelocity(pointerId);
    }

    public int getLastPointerDownId() {
        return mLastPointerDownId;
    }

    public int getLastPointerUpId() {
        return mLastPointerUpId;
    }

    public PointF getLastPointerDownLocation() {
        return mLastPointerDownLocation;
    }

    public PointF getLastPointerUpLocation() {
        return mLastPointerUpLocation;
    }

    public PointF getLastMotionEventRawLocation() {
        return mLastMotionEventRawLocation;
    }

    /**
     * findPointerIndex(-1) would match the first free slot, so -1 is rejected before the lookup.
     */
    public boolean pointerIsActive(int pointerId) {
        return pointerId != -1 && findPointerIndex(pointerId) != -1;
    }

    /**
     * Feeds the event to the tracker first so velocities computed below include it, then updates
     * slots by action and finally stores the raw position and a copy of the event.
     */
    public void registerMotionEvent(MotionEvent event) {

        if(mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        mVelocityTracker.addMovement(event);

        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int action = event.getActionMasked();

        // A down event for a pointer that is already tracked is handled as a move
        if(findPointerIndex(pointerId) != -1 && action == MotionEvent.ACTION_DOWN) {
            action = MotionEvent.ACTION_MOVE;
        }

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN starts a gesture, so the pointer is put straight into slot 0 instead
                // of searching for a free slot.
                mActivePointerIds[0] = pointerId;
                mLastPointerDownId = pointerId;

                int toolType = event.getToolType(pointerIndex);
                if(toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER) {
                    mStylusPointerId = pointerId;
                    stylusToolType = toolType;
                    // Uses exact equality with the whole button state, so each flag is true only
                    // when that button is the only one pressed.
                    mStylusPrimaryButtonIsPressed = event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY;
                    mStylusSecondaryButtonIsPressed = event.getButtonState() == MotionEvent.BUTTON_STYLUS_SECONDARY;
                }

                // The last-down, previous and current fields share one PointF; this class only
                // ever replaces these points with new ones rather than changing them.
                PointF originPoint = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                mLastPointerDownLocation = originPoint;
                mPreviousPointerLocations[0] = originPoint;
                mCurrentPointerLocations[0] = originPoint;

                mActivePointerCount++;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Returns the existing slot if the id is already tracked, or -1 when all five
                // slots are full, in which case the new pointer is not tracked but the others are
                // still updated below.
                int arrayIndex = registerActivePointer(pointerId);
                if(arrayIndex != -1) {
                    mLastPointerDownId = pointerId;
                    originPoint = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                    mLastPointerDownLocation = originPoint;
                    mPreviousPointerLocations[arrayIndex] = originPoint;
                    mCurrentPointerLocations[arrayIndex] = originPoint;
                }
                // Shifts current into previous for every tracked pointer present in the event; for
                // the pointer just added, both end up at its down position, so its first span
                // change is zero.
                for(int i = 0; i < mActivePointerIds.length; i++) {
                    if(mActivePointerIds[i] != -1) {
                        int currentPointerIndex = event.findPointerIndex(mActivePointerIds[i]);

                        if(currentPointerIndex != -1) {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(currentPointerIndex), event.getY(currentPointerIndex));
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Units of 1000 give velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                for(int i = 0; i < mActivePointerIds.length; i++) {
                    if(mActivePointerIds[i] != -1) {
                        int currentPointerIndex = event.findPointerIndex(mActivePointerIds[i]);

                        if(currentPointerIndex != -1) {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(currentPointerIndex), event.getY(currentPointerIndex));
                        }
                    }
                }
                // For a move event the action index is normally 0, so this refreshes button state
                // only when the stylus is the first pointer in the event.
                if(mStylusPointerId == pointerId) {
                    mStylusPrimaryButtonIsPressed = event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY;
                    mStylusSecondaryButtonIsPressed = event.getButtonState() == MotionEvent.BUTTON_STYLUS_SECONDARY;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                for(int i = 0; i < mActivePointerIds.length; i++) {
                    if(mActivePointerIds[i] != -1) {
                        int currentPointerIndex = event.findPointerIndex(mActivePointerIds[i]);

                        if(currentPointerIndex != -1) {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(currentPointerIndex), event.getY(currentPointerIndex));
                        }
                    }
                }
                // Falls through to release the pointer
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is computed before the slot is freed so getLastPointerVelocityX and Y
                // still report the lifted pointer's speed.
                mVelocityTracker.computeCurrentVelocity(1000);
                mLastPointerUpId = pointerId;
                mLastPointerUpLocation = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));

                // A pointer that was never given a slot, for example a sixth finger, leaves the
                // count unchanged here.
                int pointerIdArrIndex = findPointerIndex(pointerId);
                if(pointerIdArrIndex != -1) {
                    mActivePointerIds[pointerIdArrIndex] = -1;
                    mPreviousPointerLocations[pointerIdArrIndex] = null;
                    mCurrentPointerLocations[pointerIdArrIndex] = null;

                    mActivePointerCount--;
                }

                if(mStylusPointerId == pointerId) {
                    mStylusPointerId = -1;
                    stylusToolType = MotionEvent.TOOL_TYPE_UNKNOWN;
                }
                break;
        }

        // Raw coordinates are screen-relative, unlike the view-relative positions stored in the
        // slots.
        mLastMotionEventRawLocation = new PointF(event.getRawX(), event.getRawY());

        if(mLastEvent != null) {
            mLastEvent.recycle();
        }

        // The stored copy belongs to this class and is recycled on the next call or by recycle, so
        // callers of getLastEvent must not keep it beyond that.
        mLastEvent = MotionEvent.obtain(event);
    }

    public MotionEvent getLastEvent() {
        return mLastEvent;
    }

    public int getStylusPointerId() {
        return mStylusPointerId;
    }

    public int getStylusToolType() {
        return stylusToolType;
    }

    public boolean isStylusPrimaryButtonPressed() {
        return mStylusPrimaryButtonIsPressed;
    }

    public boolean isStylusSecondaryButtonPressed() {
        return mStylusSecondaryButtonIsPressed;
    }

    /**
     * Both arguments are slot indices and both slots must hold a location; the result is second
     * minus first, so swapping them flips the sign.
     */
    public float getPreviousPointerSpanX(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        return mPreviousPointerLocations[pointerIndex2].x - mPreviousPointerLocations[pointerIndex1].x;
    }

    public float getPreviousPointerSpanY(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        return mPreviousPointerLocations[pointerIndex2].y - mPreviousPointerLocations[pointerIndex1].y;
    }

    public float getCurrentPointerSpanX(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        return mCurrentPointerLocations[pointerIndex2].x - mCurrentPointerLocations[pointerIndex1].x;
    }

    public float getCurrentPointerSpanY(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        return mCurrentPointerLocations[pointerIndex2].y - mCurrentPointerLocations[pointerIndex1].y;
    }

    /**
     * Euclidean distance: previous points at (100,200) and (400,600) give spans 300 and 400, so
     * the result is 500.
     */
    public float getPreviousPointerSpan(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        float spanX = getPreviousPointerSpanX(pointerIndex1, pointerIndex2);
        float spanY = getPreviousPointerSpanY(pointerIndex1, pointerIndex2);
        return (float) Math.sqrt(spanX * spanX + spanY * spanY);
    }

    public float getCurrentPointerSpan(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        float spanX = getCurrentPointerSpanX(pointerIndex1, pointerIndex2);
        float spanY = getCurrentPointerSpanY(pointerIndex1, pointerIndex2);
        return (float) Math.sqrt(spanX * spanX + spanY * spanY);
    }

    /**
     * Positive when the two pointers moved apart since the last update: a previous span of 500 and
     * a current span of 550 give 50.
     */
    public float getPointerSpanDiff(int pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        float currentSpan = getCurrentPointerSpan(pointerIndex1, pointerIndex2);
        float previousSpan = getPreviousPointerSpan(pointerIndex1, pointerIndex2);
        return currentSpan - previousSpan;
    }

    /**
     * Midpoint of the two current positions: x values 100 and 400 give 100 + 300 * 0.5 = 250.
     */
    public float getFocusX(int  pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        float dx = getCurrentPointerSpanX(pointerIndex1, pointerIndex2);
        return mCurrentPointerLocations[pointerIndex1].x + dx * 0.5f;
    }

    public float getFocusY(int  pointerIndex1, int pointerIndex2) {
        if(pointerIndex1 == -1 || pointerIndex2 == -1) throw new IllegalArgumentException("Invalid pointer id");
        float dy = getCurrentPointerSpanY(pointerIndex1, pointerIndex2);
        return mCurrentPointerLocations[pointerIndex1].y + dy * 0.5f;
    }

    /**
     * Increments the count only when a new slot is taken, so registering an id already present
     * does not count it twice.
     */
    private int registerActivePointer(int pointerId) {
        int arrIndex = findPointerIndex(pointerId);
        if(arrIndex != -1) return arrIndex;

        for(int i = 0; i < mActivePointerIds.length; i++) {
            if(mActivePointerIds[i] == -1) {
                mActivePointerIds[i] = pointerId;
                mActivePointerCount++;
                return i;
            }
        }

        return -1;
    }

    /**
     * Linear search over the five slots; returns the slot number, not the pointer's index inside a
     * MotionEvent.
     */
    public int findPointerIndex(int pointerId) {

       for(int i = 0; i < mActivePointerIds.length; i++) {
            if(mActivePointerIds[i] == pointerId)  return i;
        }

        return -1;
    }
}
