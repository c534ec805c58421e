/*
 * Declares what the app can do with one smart ink device: connect with an app id, read and write
 * properties, hear alerts, reach its services, delete its files and release it. Results of
 * connecting, reading, writing and deleting come back through callbacks, not return values.
 */
package com.renreria.cdl;

import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.callbacks.SetPropertyCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.InkDeviceService;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidValueTypeException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A smart ink device: connection, properties, alerts and the device services it offers.
 */
public interface InkDevice {

    void connect(InkDeviceInfo inkDeviceInfo, byte[] appId, ConnectionCallback connectionCallback);

    void connect(InkDeviceInfo inkDeviceInfo, byte[] appId, boolean directlyAuthorize, ConnectionCallback connectionCallback);

    InkDeviceStatus getStatus();

    ArrayList<DeviceServiceType> getAvailableDeviceServices();

    <T extends InkDeviceService> T getDeviceService(DeviceServiceType serviceType);

    /**
     * All requested values arrive together in one map keyed by property; DeviceIsBusyException is
     * declared for a request the device cannot take now.
     */
    void getProperties(List<InkDeviceProperty> properties, GetPropertiesCallback callback) throws DeviceIsBusyException;

    /**
     * The value must match the property's type as listed on InkDeviceProperty; a mismatch is
     * declared as InvalidValueTypeException, thrown to the caller rather than passed to the
     * callback.
     */
    void setProperty(InkDeviceProperty property, Object value, SetPropertyCallback setPropertyCallback) throws UnsupportedEncodingException, InvalidValueTypeException, DeviceIsBusyException;

    void subscribe(AlertsCallback alertsCallback);

    /**
     * Subscribes the callback when subscribe is true, and drops any alerts subscription when false.
     */
    void subscribe(AlertsCallback alertsCallback, boolean subscribe);

    void dispose();

    boolean isDisposed();

    /**
     * The boolean comes back at once, while completion is reported later through the callback.
     */
    boolean deleteAllFiles(OnCompleteCallback deleteAllFilesCallback);
}
