package com.renreria.mate.gesture;

/**
 * Recognises one gesture from the touch interactions a {@link GestureManager} feeds it. A handler
 * takes part in an interaction from its first touch until it ends or the handler calls
 * setInInteraction(false). Gesture states it dispatches: 1 detected, 2 refused, 3 started
 * (continuous), 4 performed (instant); the manager passes them to the other handlers.
 */
public abstract class GestureHandler<L extends GestureListener> {

    public enum GestureType {
        /** A gesture that runs over several events, such as a pan. */
        CONTINUOUS,
        /** A gesture reported once, such as a tap. */
        INSTANT
    }

    protected final L listener;
    private final int priority;
    private boolean blocking;
    private boolean receiveEventsWhenBlocked;
    private boolean inInteraction;
    GestureManager manager;

    /**
     * A blocking handler: once its gesture is taken, the other handlers of the interaction stop.
     */
    public GestureHandler(L listener, int priority) {
        this(listener, true, priority);
    }

    /**
     * @param priority handlers with lower values get each event first
     */
    public GestureHandler(L listener, boolean blocking, int priority) {
        this.listener = listener;
        this.blocking = blocking;
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isReceivingEventsWhenBlocked() {
        return receiveEventsWhenBlocked;
    }

    public void setReceiveEventsWhenBlocked(boolean receiveEventsWhenBlocked) {
        this.receiveEventsWhenBlocked = receiveEventsWhenBlocked;
    }

    public boolean isInInteraction() {
        return inInteraction;
    }

    protected void setInInteraction(boolean inInteraction) {
        this.inInteraction = inInteraction;
    }

    /**
     * Reports a gesture state of this handler to the other handlers of the manager.
     */
    public void dispatchGestureEvent(GestureType gestureType, int state, long interactionStartTime) {
        if (manager != null) {
            manager.onGestureEvent(this, gestureType, state, interactionStartTime);
        }
    }

    /**
     * True for a continuous gesture that started (3) or an instant one that was performed (4).
     */
    protected boolean isGestureHandled(GestureType gestureType, int state) {
        return (gestureType == GestureType.CONTINUOUS && state == 3) || (gestureType == GestureType.INSTANT && state == 4);
    }

    /**
     * A gesture state dispatched by another handler of the same interaction.
     */
    protected void onGestureEvent(GestureType gestureType, int state, long interactionStartTime, boolean handled) {
    }

    protected abstract boolean onTouchInteractionStart(TouchInteractionHandler touchHandler);

    protected abstract boolean onTouchInteraction(TouchInteractionHandler touchHandler);

    protected abstract boolean onTouchInteractionEnd(TouchInteractionHandler touchHandler);

    /**
     * Stops the handling of the current interaction and leaves it.
     */
    protected abstract void cancelInteractionHandling();
}
