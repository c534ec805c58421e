/*
 * Alerts a device can raise, delivered to AlertsCallback subscribers.
 */
package com.renreria.cdl.enums;

public enum InkDeviceAlert {
    DEVICE_TRYING_TO_CONNECT_TO_ANOTHER_APPLICATION
}
