/*
 * States InkDevice.getStatus returns, from idle through syncing and live ink capture.
 */
package com.renreria.cdl.enums;

public enum InkDeviceStatus {
    IDLE,
    CONNECTED,
    DISCONNECTED,
    RECONNECTING,
    SYNCING,
    CAPTURING_REALTIME_INK
}
