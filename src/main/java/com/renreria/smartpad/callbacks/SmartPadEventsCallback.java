/*
 * Set through SmartPadClient.setSmartPadEventsCallback; it receives button, battery and barcode
 * events from the pad.
 */
package com.renreria.smartpad.callbacks;

public interface SmartPadEventsCallback {
    void onButtonPressedEventReceived();

    void onBatteryStateEventReceived(int batteryLevel, boolean isCharging);

    void onBarcodeScanRecord(byte[] dataRecord);
}
