/*
 * Recognises taps, long presses and drags from one pointer and reports them to a
 * SelectionGestureListener, along with INSTANT or CONTINUOUS gesture events. A touch start records
 * the start point and posts a delayed TAP message and, if press tracking is on, a LONG_PRESS
 * message to an internal Handler. A move compares the squared raw distance from the start with a
 * slop; leaving it cancels both messages and starts or continues a drag, and once a long press is
 * held a larger active slop applies instead. The lift ends the drag or long press or reports a tap
 * up, and a TAP message arriving after an undragged lift reports a confirmed tap. Config supplies
 * the slops and timeout, with separate slops for stylus touches.
 */
package com.renreria.mate.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The gesture fields below are reset at each touch start and shared between the touch callbacks
 * and the Handler's delayed messages.
 */
public class SelectionGestureHandler extends GestureHandler<GestureListeners.SelectionGestureListener> {

    private static final boolean DEBUG = false;
    private static final String TAG = "SelectionGestureHandler";

    /**
     * Message codes posted to the Handler below; handleMessage switches on them.
     */
    private static final int LONG_PRESS = 1;
    private static final int TAP = 2;

    /**
     * True when the first active pointer is the stylus pointer; it selects the stylus slops in
     * setupLimits and the reported tool type.
     */
    private boolean stylusInteraction;

    /**
     * Once true for a touch, hasMoved returns true without measuring again.
     */
    private boolean hasLeftTouchSlopArea;
    /**
     * Slops are kept squared so that dx * dx + dy * dy can be compared without a square root; with
     * a 16 px slop the limit is 256, and a move of 12,12 gives 288, which leaves it.
     */
    private int activeTouchSlopSquare;
    private int touchSlopSquare;

    private Config config;

    private boolean dragging;
    private boolean pointerIsDown;
    /**
     * True while a long press holds the touch; movement past the active slop then ends the press
     * instead of starting a drag.
     */
    private boolean inLongPress;
    /** A long press the listener accepted while drag after long press is allowed. */
    private boolean inDraggableLongPress;

    private long currentInteractionStartTime;
    /**
     * Taken from SystemClock.uptimeMillis, the same time base as MotionEvent event times, so
     * subtracting it from an event time gives a valid duration.
     */
    private long longPressDetectionTime;
    private long interactionEndTime;

    /**
     * Start and current positions are pointer coordinates; the raw fields are screen coordinates,
     * which onTouchInteraction measures movement against.
     */
    private int startX;
    private int startY;
    private int startRawX;
    private int startRawY;

    private int prevX;
    private int prevY;

    private int currX;
    private int currY;
    private int currentRawX;
    private int currentRawY;

    private float currentVelocityX;
    private float currentVelocityY;

    /**
     * Milliseconds since the long press was detected, updated on each move during the press and
     * reset to 0 at touch start.
     */
    private int longPressDuration;

    /**
     * Pointer indexes can change as other pointers go down or up, so the index is looked up from
     * this id on every event.
     */
    private int activePointerId;
    private int toolType;

    /**
     * The SelectionGestureHandler constructor.
     *
     * @param listener The listeners that receive the touch interaction events and process them
     * @param context The view context, required to obtain the view configuration
     * @param priority The priority of the handler to use in the gesture interaction handling loop
     */
    public SelectionGestureHandler(GestureListeners.SelectionGestureListener listener, Context context, int priority) {
        // A null config makes the other constructor build a default Config from the context.
        this(listener, context, priority, null);
    }

    /**
     * The SelectionGestureHandler constructor.
     *
     * @param config The config to use with the handler - has timeouts and thresholds the handler uses
     * @param listener The listeners that receive the touch interaction events and process them
     * @param context The view context, required to obtain the view configuration
     * @param priority The priority of the handler to use in the gesture interaction handling loop
     */
    public SelectionGestureHandler(GestureListeners.SelectionGestureListener listener, Context context, int priority, Config config) {
        super(listener, priority);
        this.config = (config == null) ? new Config(context) : config;
    }

    public boolean isStylusInteraction() {
        return stylusInteraction;
    }

    public int getLongPressDuration() {
        return longPressDuration;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getCurrentX() {
        return currX;
    }

    public int getCurrentY() {
        return currY;
    }

    public int getPreviousX() {
        return prevX;
    }

    public int getPreviousY() {
        return prevY;
    }

    public float getCurrentVelocityX() {
        return currentVelocityX;
    }

    public float getCurrentVelocityY() {
        return currentVelocityY;
    }

    public int getCurrentRawX() {
        return currentRawX;
    }

    public int getCurrentRawY() {
        return currentRawY;
    }

    public int getToolType() {
        return toolType;
    }

    /**
     * Must run after stylusInteraction is set for the new touch, otherwise the previous touch's
     * tool decides the slops.
     */
    private void setupLimits() {
        int touchSlop = stylusInteraction ? config.getScaledStylusTouchSlop() : config.getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;

        int activeTouchSlop = stylusInteraction ? config.getScaledStylusActiveTouchSlop() : config.getScaledActiveTouchSlop();
        activeTouchSlopSquare = activeTouchSlop * activeTouchSlop;
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler tracker) {
        // Only the first active pointer decides whether this touch counts as a stylus touch.
        stylusInteraction = (tracker.getStylusPointerId() == tracker.getActivePointerIds()[0]);
        toolType = stylusInteraction ? tracker.getStylusToolType() : MotionEvent.TOOL_TYPE_FINGER;

        setupLimits();
        pointerIsDown = true;
        activePointerId = tracker.getActivePointerIds()[0];
        PointF point = tracker.getCurrentPointerLocation(0);

        int eventTime = (int) tracker.getLastEvent().getEventTime();

        int x = (int) point.x;
        int y = (int) point.y;

        // A TAP still pending from an earlier touch is dropped, so that touch never gets
        // onSingleTapConfirmed; the new TAP fires 200 ms after this call.
        if (handler.hasMessages(TAP)) {
            handler.removeMessages(TAP);
        }
        handler.sendEmptyMessageDelayed(TAP, 200);
        // Previous, current and start positions all begin at the down point, so the getters agree
        // before the first move.
        prevX = currX = startX = x;
        prevY = currY = startY = y;

        PointF pRaw = tracker.getLastMotionEventRawLocation();
        currentRawX = startRawX = (int) pRaw.x;
        currentRawY = startRawY = (int) pRaw.y;

        currentVelocityX = 0;
        currentVelocityY = 0;

        // Per-touch flags are cleared so a long press or drag from the previous touch cannot carry
        // over.
        currentInteractionStartTime = eventTime;
        hasLeftTouchSlopArea = false;
        inLongPress = false;
        inDraggableLongPress = false;
        dragging = false;
        longPressDuration = 0;

        // Without press tracking no LONG_PRESS is posted, so onLongPressStart never fires for this
        // touch.
        if (config.trackPress) {
            handler.sendEmptyMessageDelayed(LONG_PRESS, config.longPressTimeout);
        }
        return true;
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler tracker) {
        // Index looked up again from the stored id for this event.
        int activePointerIndex = tracker.findPointerIndex(activePointerId);

        PointF curPoint = tracker.getCurrentPointerLocation(activePointerIndex);
        long eventTime = tracker.getLastEvent().getEventTime();

        // With no current location for the active pointer, the interaction is ended and handled as
        // a lift: drag end, long press end or tap.
        if (curPoint == null) {
            setInInteraction(false);
            return dispatchGestureEventsIfNeeded(eventTime);
        }

        // A second pointer before a long press or drag has begun cancels this gesture; once either
        // is under way, extra pointers are ignored.
        if (tracker.getPointerCount() > 1 && !inLongPress && !dragging) {
            cancelInteractionHandling();
            return false;
        }

        currX = (int) curPoint.x;
        currY = (int) curPoint.y;

        PointF prevPoint = tracker.getPreviousPointerLocation(activePointerIndex);
        prevX = (int) prevPoint.x;
        prevY = (int) prevPoint.y;

        PointF pRaw = tracker.getLastMotionEventRawLocation();
        currentRawX = (int) pRaw.x;
        currentRawY = (int) pRaw.y;

        currentVelocityX = tracker.getLastPointerVelocityX(activePointerId);
        currentVelocityY = tracker.getLastPointerVelocityY(activePointerId);

        // Movement is measured in raw coordinates from the raw start point.
        int dx = currentRawX - startRawX;
        int dy = currentRawY - startRawY;

        int dist = dx * dx + dy * dy;

        // During a long press the active slop applies: 50 dp at density 2 gives 100 px, square
        // 10000, so a move of 80,70 (11300) ends the press and marks the touch as moved.
        if (inLongPress && dist > activeTouchSlopSquare) {
            hasLeftTouchSlopArea = true;
            inLongPress = false;
            setInInteraction(false);
            return listener.onLongPressEnd(this);
        }

        if (!inLongPress) {
            // The first exit from the slop cancels the pending tap and long press, so neither can
            // happen for this touch.
            if (dist > touchSlopSquare) {
                hasLeftTouchSlopArea = true;
                handler.removeMessages(TAP);
                handler.removeMessages(LONG_PRESS);
                if (dragging) {
                    return listener.onDrag(this);
                }
                // State 1 goes out before the listener is asked; acceptance is followed by state
                // 3, refusal by state 2, which cancels handling through the override below.
                dispatchGestureEvent(GestureType.CONTINUOUS, 1, currentInteractionStartTime);
                dragging = listener.onDragStart(this);
                if (dragging) {
                    dispatchGestureEvent(GestureType.CONTINUOUS, 3, currentInteractionStartTime);
                    return true;
                } else {
                    dispatchGestureEvent(GestureType.CONTINUOUS, 2, currentInteractionStartTime);
                }
            }
        } else {
            // Example: press detected at 1000 and event at 1350 gives 350.
            longPressDuration = (int) (eventTime - longPressDetectionTime);
            return listener.onLongPressProgress(this);
        }
        // Reached while still inside the slop, or after a refused drag start.
        return false;
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler tracker) {
        // LONG_PRESS is removed first so it cannot fire after the lift; TAP stays pending for an
        // unmoved lift so it can confirm the tap.
        handler.removeMessages(LONG_PRESS);
        pointerIsDown = false;

        interactionEndTime = tracker.getLastEvent().getEventTime();

        PointF pRaw = tracker.getLastMotionEventRawLocation();
        currentRawX = (int) pRaw.x;
        currentRawY = (int) pRaw.y;

        // hasMoved may measure again using the pointer's lift location.
        if (hasMoved(tracker)) {
            handler.removeMessages(TAP);

            currentVelocityX = tracker.getLastPointerVelocityX(activePointerId);
            currentVelocityY = tracker.getLastPointerVelocityY(activePointerId);

            if (dragging) {
                return listener.onDragEnd(this);
            } else if (inLongPress) {
                inLongPress = false;
                return listener.onLongPressEnd(this);
            } else {
                // Moved, but neither dragging nor in a long press, such as after a refused drag
                // start: no tap is reported.
                return false;
            }
        } else {
            return dispatchGestureEventsIfNeeded(tracker.getLastEvent().getEventTime());
        }
    }

    @Override
    public void dispatchGestureEvent(GestureType gestureType, int state, long interactionStartTime) {
        super.dispatchGestureEvent(gestureType, state, interactionStartTime);
        // A CONTINUOUS event with state 2 removes both pending messages and ends the interaction;
        // refused drags and refused long presses reach here.
        if (gestureType == GestureType.CONTINUOUS && state == 2) {
            cancelInteractionHandling();
        }
    }

    @Override
    protected void cancelInteractionHandling() {
        // Both messages are removed, and an active long press gets its end callback so the
        // listener is not left mid-press.
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        if (inLongPress) {
            listener.onLongPressEnd(this);
        }
        setInInteraction(false);
    }

    private void dispatchLongPress() {
        longPressDetectionTime = SystemClock.uptimeMillis();

        dispatchGestureEvent(GestureType.CONTINUOUS, 1, currentInteractionStartTime);

        // If the listener refuses and drag after long press is off, inLongPress is still set and
        // the state 2 cancel then calls onLongPressEnd; if refused with drag allowed, nothing
        // changes and the touch goes on as a tap or drag.
        if (listener.onLongPressStart(this)) {
            // When the listener accepts and drag after long press is allowed, inLongPress stays
            // false. Later movement past touchSlop then takes the drag path instead of ending the
            // long press; a lift without moving still ends it.
            inLongPress = !config.allowDragAfterLongPress;
            inDraggableLongPress = config.allowDragAfterLongPress;
            handler.removeMessages(TAP);
            dispatchGestureEvent(GestureType.CONTINUOUS, 3, currentInteractionStartTime);
        } else if (!config.allowDragAfterLongPress) {
            inLongPress = true;
            handler.removeMessages(TAP);
            dispatchGestureEvent(GestureType.CONTINUOUS, 2, currentInteractionStartTime);
        }
    }

    /**
     * Unlike onTouchInteraction, this measures pointer coordinates from startX and startY, using
     * the current location while the pointer is active and the last pointer-up location otherwise;
     * it also updates currX and currY.
     */
    private boolean hasMoved(TouchInteractionHandler tracker) {
        if (hasLeftTouchSlopArea) {
            return true;
        }
        PointF curPoint;
        if (tracker.pointerIsActive(activePointerId)) {
            int activePointerIndex = tracker.findPointerIndex(activePointerId);
            curPoint = tracker.getCurrentPointerLocation(activePointerIndex);
        } else {
            curPoint = tracker.getLastPointerUpLocation();
        }

        currX = (int) curPoint.x;
        currY = (int) curPoint.y;

        int dx = currX - startX;
        int dy = currY - startY;
        int dist = dx * dx + dy * dy;
        // Example: a 30 px move with a 16 px slop and 100 px active slop counts as moved only when
        // no long press is held.
        if (inLongPress) {
            hasLeftTouchSlopArea = dist > activeTouchSlopSquare;
        } else {
            hasLeftTouchSlopArea = dist > touchSlopSquare;
        }
        return hasLeftTouchSlopArea;
    }

    /**
     * Order matters: an active drag ends first, then a held or draggable long press, and only
     * otherwise is a tap reported; pointerIsDown is cleared so a later TAP message can confirm.
     */
    private boolean dispatchGestureEventsIfNeeded(long eventTime) {
        pointerIsDown = false;

        boolean result = false;

        // A drag only ends here if the touch also left the slop.
        if (hasLeftTouchSlopArea && dragging) {
            return listener.onDragEnd(this);
        }
        handler.removeMessages(LONG_PRESS);
        if (inLongPress || inDraggableLongPress) {
            inLongPress = false;
            inDraggableLongPress = false;
            return listener.onLongPressEnd(this);
        }

        // Not a long press - therefore dispatch a tap gesture
        int state;

        // Acceptance gives state 4 and leaves TAP pending, so onSingleTapConfirmed can follow;
        // refusal gives state 2, whose cancel removes TAP.
        if (listener.onSingleTapUp(this)) {
            result = true;
            state = 4;
        } else {
            state = 2;
        }
        dispatchGestureEvent(GestureType.INSTANT, state, currentInteractionStartTime);
        return result;
    }

    /**
     * Created without a Looper argument, so messages run on the Looper of the thread that
     * constructs this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LONG_PRESS:
                    dispatchLongPress();
                    break;

                case TAP:
                    // If the pointer is still down or dragging when TAP fires, the message is
                    // consumed with no report, and no later confirmation comes for this touch.
                    if (!dragging && !pointerIsDown) {
                        boolean confirmed = (listener != null) && listener.onSingleTapConfirmed(SelectionGestureHandler.this);
                        int state = confirmed ? 4 : 2;
                        dispatchGestureEvent(GestureType.INSTANT, state, currentInteractionStartTime);
                    }
                    break;
            }
        }
    };

    /**
     * All slops are stored in pixels: the touch slop comes already scaled from ViewConfiguration,
     * and the others are dp constants times density, rounded.
     */
    public static class Config {
        private static final int PRESS_TIMEOUT = 280;
        private static final int TOUCH_SLOP = 10;
        private static final int ACTIVE_TOUCH_SLOP = 50;
        private static final int STYLUS_TOUCH_SLOP = 6;
        private static final int STYLUS_ACTIVE_TOUCH_SLOP = 10;

        private float deviceDensity;

        private boolean trackPress;
        private boolean allowDragAfterLongPress;

        private int longPressTimeout;
        private int touchSlop;
        private int activeTouchSlop;
        private int stylusTouchSlop;
        private int stylusActiveTouchSlop;

        public Config(Context context) {
            // Defaults: press tracking on and no drag after a long press.
            trackPress = true;
            allowDragAfterLongPress = false;
            ViewConfiguration vc = ViewConfiguration.get(context);
            deviceDensity = context.getResources().getDisplayMetrics().density;
            // The system long press timeout in milliseconds; it is read each time a touch starts.
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
            touchSlop = vc.getScaledTouchSlop();
            // Example: 50 dp at density 2.625 gives 131.25 + 0.5, truncated to 131 px.
            activeTouchSlop = (int) (ACTIVE_TOUCH_SLOP * deviceDensity + 0.5f);
            stylusTouchSlop = (int) (STYLUS_TOUCH_SLOP * deviceDensity + 0.5f);
            stylusActiveTouchSlop = (int) (STYLUS_ACTIVE_TOUCH_SLOP * deviceDensity + 0.5f);
        }

        public int getLongPressTimeout() {
            return longPressTimeout;
        }

        /**
         * Milliseconds, stored without scaling.
         */
        public void setLongPressTimeout(int longPressTimeout) {
            this.longPressTimeout = longPressTimeout;
        }

        public int getScaledTouchSlop() {
            return touchSlop;
        }

        public void setTouchSlop(int touchSlop) {
            // The setters take dp and store pixels: 8 at density 3 gives 24.5, truncated to 24.
            this.touchSlop = (int) (touchSlop * deviceDensity + 0.5f);
        }

        public int getScaledStylusTouchSlop() {
            return stylusTouchSlop;
        }

        public void setStylusTouchSlop(int touchSlop) {
            this.stylusTouchSlop = (int) (touchSlop * deviceDensity + 0.5f);
        }

        public int getScaledActiveTouchSlop() {
            return activeTouchSlop;
        }

        public void setActiveTouchSlop(int activeTouchSlop) {
            this.activeTouchSlop = (int) (activeTouchSlop * deviceDensity + 0.5f);
        }

        public int getScaledStylusActiveTouchSlop() {
            return stylusActiveTouchSlop;
        }

        public void setStylusActiveTouchSlop(int activeTouchSlop) {
            this.stylusActiveTouchSlop = (int) (activeTouchSlop * deviceDensity + 0.5f);
        }

        public boolean isTrackingPress() {
            return trackPress;
        }

        public boolean isDragAllowedAfterLongPress() {
            return allowDragAfterLongPress;
        }

        public void setTrackPress(boolean trackPress) {
            this.trackPress = trackPress;
        }

        public void setDragAllowedAfterLongPress(boolean allowDragAfterLongPress) {
            this.allowDragAfterLongPress = allowDragAfterLongPress;
        }
    }
}
