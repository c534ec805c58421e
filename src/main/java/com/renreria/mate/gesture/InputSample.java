/*
 * Holds one sampled pointer and keeps recycled instances in a static singly linked free list, so
 * touch code does not allocate a new object for each event. obtain pops the head of the list under
 * POOL_LOCK, or allocates a new sample when the list is empty. recycle clears the fields and
 * pushes the sample back, unless 64 are already pooled; the sample is then simply dropped. The set
 * methods fill a sample from another sample or from one pointer of a MotionEvent.
 */
package com.renreria.mate.gesture;

import android.view.MotionEvent;

/**
 * One input point: position, pressure, event time in milliseconds and tool. Samples are pooled:
 * take them with obtain() and give them back with recycle().
 */
public class InputSample {

    public enum ToolType {
        UNKNOWN, FINGER, STYLUS, MOUSE, ERASER;

        /**
         * Any other MotionEvent tool type, including TOOL_TYPE_UNKNOWN, maps to UNKNOWN.
         */
        static ToolType fromMotionEvent(int toolType) {
            switch (toolType) {
                case MotionEvent.TOOL_TYPE_FINGER: return FINGER;
                case MotionEvent.TOOL_TYPE_STYLUS: return STYLUS;
                case MotionEvent.TOOL_TYPE_MOUSE: return MOUSE;
                case MotionEvent.TOOL_TYPE_ERASER: return ERASER;
                default: return UNKNOWN;
            }
        }
    }

    private static final int MAX_POOL_SIZE = 64;
    private static final Object POOL_LOCK = new Object();
    private static InputSample pool;
    private static int poolSize;

    /**
     * Link to the next pooled sample; it is null while the sample is handed out.
     */
    private InputSample next;

    public float x;
    public float y;
    public float pressure;
    public long timestamp;
    public ToolType toolType = ToolType.UNKNOWN;

    private InputSample() {
    }

    public static InputSample obtain() {
        synchronized (POOL_LOCK) {
            if (pool != null) {
                InputSample sample = pool;
                pool = sample.next;
                sample.next = null;
                poolSize--;
                return sample;
            }
        }
        // Allocation happens outside the lock, so it only runs when the pool was empty.
        return new InputSample();
    }

    public static InputSample obtain(InputSample other) {
        InputSample sample = obtain();
        sample.set(other);
        return sample;
    }

    /**
     * After recycle the caller must not keep using the sample, since a later obtain may hand the
     * same instance out again.
     */
    public void recycle() {
        x = 0;
        y = 0;
        pressure = 0;
        timestamp = 0;
        toolType = ToolType.UNKNOWN;
        synchronized (POOL_LOCK) {
            if (poolSize < MAX_POOL_SIZE) {
                next = pool;
                pool = this;
                poolSize++;
            }
        }
    }

    public void set(InputSample other) {
        x = other.x;
        y = other.y;
        pressure = other.pressure;
        timestamp = other.timestamp;
        toolType = other.toolType;
    }

    /**
     * Takes the current values of the pointer at pointerIndex.
     */
    public void set(MotionEvent event, int pointerIndex) {
        x = event.getX(pointerIndex);
        y = event.getY(pointerIndex);
        pressure = event.getPressure(pointerIndex);
        // getEventTime is one value per event, so every pointer of the same event gets the same
        // timestamp.
        timestamp = event.getEventTime();
        toolType = ToolType.fromMotionEvent(event.getToolType(pointerIndex));
    }
}
