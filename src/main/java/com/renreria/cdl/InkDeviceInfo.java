package com.renreria.cdl;

import com.renreria.cdl.enums.InkDeviceType;

/**
 * Identifies a device: its name, Bluetooth address and type, and when this info was created
 * (milliseconds), which SmartPadDevice uses to decide whether to authorize directly.
 */
public class InkDeviceInfo {

    private final String name;
    private final String address;
    private final InkDeviceType deviceType;
    private final long creationTime;

    public InkDeviceInfo(String name, String address, InkDeviceType deviceType, long creationTime) {
        this.name = name;
        this.address = address;
        this.deviceType = deviceType;
        this.creationTime = creationTime;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public InkDeviceType getDeviceType() {
        return deviceType;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
