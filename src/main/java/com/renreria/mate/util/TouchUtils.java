package com.renreria.mate.util;

/**
 * Touch helpers.
 */
public final class TouchUtils {

    private TouchUtils() {
    }

    /**
     * A touch position and time that keeps the values it had before the last update; a timestamp
     * of -1 means not set yet.
     */
    public static class TouchPointID {
        private float x;
        private float y;
        private float oldX;
        private float oldY;
        private long timestamp = -1;
        private long oldTimestamp = -1;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            oldX = this.x;
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            oldY = this.y;
            this.y = y;
        }

        public float getOldX() {
            return oldX;
        }

        public float getOldY() {
            return oldY;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            oldTimestamp = this.timestamp;
            this.timestamp = timestamp;
        }

        public long getOldTimestamp() {
            return oldTimestamp;
        }
    }
}
