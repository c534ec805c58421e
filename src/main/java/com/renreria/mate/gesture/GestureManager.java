package com.renreria.mate.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Feeds the touch events of a view to its registered {@link GestureHandler}s, in priority order,
 * and passes the gesture states each handler dispatches to the others.
 */
public class GestureManager {

    private final List<GestureHandler<?>> handlers = new ArrayList<>();
    private final TouchInteractionHandler touchHandler = new TouchInteractionHandler();

    public void registerGestureHandler(GestureHandler<?> handler) {
        if (handlers.contains(handler)) return;
        handler.manager = this;
        handlers.add(handler);
        Collections.sort(handlers, new Comparator<GestureHandler<?>>() {
            @Override
            public int compare(GestureHandler<?> h1, GestureHandler<?> h2) {
                return Integer.compare(h1.getPriority(), h2.getPriority());
            }
        });
    }

    public void unregisterGestureHandler(GestureHandler<?> handler) {
        if (!handlers.remove(handler)) return;
        if (handler.isInInteraction()) {
            handler.setInInteraction(false);
            handler.listener.onGestureInterrupted();
        }
        handler.manager = null;
    }

    /**
     * @return true while a handler takes part in the interaction or handled the event
     */
    public boolean onTouchEvent(MotionEvent event) {
        touchHandler.registerMotionEvent(event);
        int action = event.getActionMasked();
        boolean handled = false;
        // A copy, as handlers may be unregistered by their listeners meanwhile.
        for (GestureHandler<?> handler : new ArrayList<>(handlers)) {
            if (action == MotionEvent.ACTION_DOWN) {
                handler.setInInteraction(handler.listener.onGestureDetectionTriggered(event));
                if (handler.isInInteraction()) {
                    handled |= handler.onTouchInteractionStart(touchHandler);
                }
            } else if (handler.isInInteraction()) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    handled |= handler.onTouchInteractionEnd(touchHandler);
                    handler.setInInteraction(false);
                } else {
                    handled |= handler.onTouchInteraction(touchHandler);
                }
            }
        }
        boolean inInteraction = false;
        for (GestureHandler<?> handler : handlers) {
            inInteraction |= handler.isInInteraction();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchHandler.recycle();
        }
        return handled || inInteraction;
    }

    void onGestureEvent(GestureHandler<?> source, GestureHandler.GestureType gestureType, int state, long interactionStartTime) {
        boolean handled = source.isGestureHandled(gestureType, state);
        for (GestureHandler<?> handler : new ArrayList<>(handlers)) {
            if (handler == source || !handler.isInInteraction()) continue;
            handler.onGestureEvent(gestureType, state, interactionStartTime, handled);
            // A taken gesture of a blocking handler stops the others, unless they still want events.
            if (handled && source.isBlocking() && !handler.isReceivingEventsWhenBlocked() && handler.isInInteraction()) {
                handler.cancelInteractionHandling();
            }
        }
    }
}
