/*
 * Names the services InkDevice.getDeviceService can hand out, one per constant.
 */
package com.renreria.cdl.deviceservices;

public enum DeviceServiceType {
    FILE_TRANSFER_DEVICE_SERVICE,
    LIVE_MODE_DEVICE_SERVICE,
    EVENT_DEVICE_SERVICE
}
