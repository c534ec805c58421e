package com.renreria.cdl.enums;

/**
 * Event values: STATUS_CHANGED an InkDeviceStatus, BATTERY_LEVEL_EVENT an Integer, IS_CHARGING_EVENT
 * and the others a Boolean, BARCODE_SCAN_RECORD a byte[].
 */
public enum InkDeviceEvent {
    STATUS_CHANGED,
    BUTTON_PRESSED_EVENT,
    BATTERY_LEVEL_EVENT,
    IS_CHARGING_EVENT,
    BARCODE_SCAN_RECORD,
    CONNECTION_CONFIRMATION_TIMEOUT
}
