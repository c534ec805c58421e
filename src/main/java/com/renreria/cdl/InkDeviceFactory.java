package com.renreria.cdl;

import android.content.Context;

/**
 * Creates the InkDevice for a device found by InkDeviceScanner or stored from an earlier pairing.
 */
public class InkDeviceFactory {

    public static InkDevice createClient(Context context, InkDeviceInfo inkDeviceInfo) {
        return new SmartPadDevice(context, inkDeviceInfo);
    }
}
