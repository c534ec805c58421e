package com.renreria.cdl.enums;

/**
 * Device properties. Values: DEVICE_NAME and the firmware versions are String, DATE_TIME is Long
 * (milliseconds), IS_CHARGING is Boolean, the others Integer.
 */
public enum InkDeviceProperty {
    DEVICE_NAME,
    DATE_TIME,
    BATTERY_LEVEL,
    IS_CHARGING,
    NOTE_WIDTH,
    NOTE_HEIGHT,
    FIRMWARE_VERSION_BLE,
    FIRMWARE_VERSION_MCU,
    POINTS_RATE
}
