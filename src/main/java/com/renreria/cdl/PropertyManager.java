/*
 * Bridges InkDeviceProperty requests to SmartPadClient calls and turns the client's replies back
 * into values or InkDeviceError codes. A get or set records the requested property and registers
 * one of two fixed client callbacks; the reply handlers read that recorded property to label what
 * they report. Requests are therefore meant to run one at a time, each answered before the next is
 * made.
 */
package com.renreria.cdl;

import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.exceptions.InvalidValueTypeException;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

/**
 * Reads and writes one InkDeviceProperty at a time through the client. Each request attaches this
 * manager's info callbacks to the client; the answer goes to the Callback. Only DEVICE_NAME
 * (String) and DATE_TIME (Long) can be set.
 */
class PropertyManager {

    interface Callback {
        void onPropertyValueReceived(InkDeviceProperty property, Object value);

        void onPropertySet(InkDeviceProperty property);

        void onError(InkDeviceError inkDeviceError);
    }

    private final SmartPadClient client;
    private Callback callback;
    /**
     * The property of the latest request; every reply is reported under it, so a reply arriving
     * after a newer request would carry the newer property.
     */
    private InkDeviceProperty property;

    /**
     * With this constructor callback stays null until setCallback is called, and every outcome
     * goes through callback, so it must be set before any request.
     */
    PropertyManager(SmartPadClient client) {
        this.client = client;
    }

    PropertyManager(SmartPadClient client, Callback callback) {
        this(client);
        this.callback = callback;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    void getProperty(InkDeviceProperty property) {
        this.property = property;
        client.setGetDeviceInfoCallback(getInfoCallback);
        switch (property) {
            case DEVICE_NAME:
                client.getDeviceName();
                break;
            // Both properties come from one battery status reply; the handler picks the value by
            // the recorded property.
            case BATTERY_LEVEL:
            case IS_CHARGING:
                client.getBatteryStatus();
                break;
            case NOTE_WIDTH:
            case NOTE_HEIGHT:
                client.getNoteSize();
                break;
            case FIRMWARE_VERSION_BLE:
                client.getFirmwareVersion(FirmwareType.BLE);
                break;
            case FIRMWARE_VERSION_MCU:
                client.getFirmwareVersion(FirmwareType.MCU);
                break;
            case POINTS_RATE:
                client.getParameter(SmartPadParameter.POINTS_RATE);
                break;
            // DATE_TIME and any other property without a case land here: the error is reported at
            // once and no client call is made.
            default:
                callback.onError(InkDeviceError.UNSUPPORTED_PROPERTY);
        }
    }

    void setProperty(InkDeviceProperty property, Object value) throws InvalidValueTypeException {
        boolean isDeviceName = property == InkDeviceProperty.DEVICE_NAME;
        // The read-only check runs before the type check, so setProperty(BATTERY_LEVEL, "x")
        // reports READ_ONLY_PROPERTY and throws nothing.
        if (!isDeviceName && property != InkDeviceProperty.DATE_TIME) {
            callback.onError(InkDeviceError.READ_ONLY_PROPERTY);
            return;
        }
        // DEVICE_NAME needs a String and DATE_TIME a Long; an Integer date such as 5 throws, as
        // does null, since instanceof is false for null.
        if (isDeviceName ? !(value instanceof String) : !(value instanceof Long)) {
            throw new InvalidValueTypeException();
        }
        // Recorded only after validation, so a rejected set leaves the property of a pending get
        // untouched.
        this.property = property;
        client.setSetDeviceInfoCallback(setInfoCallback);
        if (isDeviceName) {
            client.setDeviceName((String) value);
        } else {
            client.setDateTime((Long) value);
        }
    }

    private final GetSmartPadInfoCallback getInfoCallback = new GetSmartPadInfoCallback() {
        @Override
        public void onError(SmartPadError error) {
            // Every client error maps to UNSUPPORTED_PROPERTY, whatever the SmartPadError was.
            callback.onError(InkDeviceError.UNSUPPORTED_PROPERTY);
        }

        @Override
        public void onDeviceNameReceived(String name) {
            callback.onPropertyValueReceived(property, name);
        }

        @Override
        public void onDateTimeReceived(long date) {
        }

        @Override
        public void onDeviceModeReceived(DeviceMode mode) {
        }

        @Override
        public void onDeviceIdReceived(String id) {
        }

        @Override
        public void onElectronicSerialNumberReceived(String esnHex) {
        }

        @Override
        public void onFirmwareVersionReceived(FirmwareType firmwareType, String firmware) {
            callback.onPropertyValueReceived(property, firmware);
        }

        @Override
        public void onNoteSizeReceived(int noteSizeWidth, int noteSizeHeight) {
            // One note size reply answers both dimensions: a NOTE_WIDTH request receives the
            // width, any other recorded property, NOTE_HEIGHT included, the height.
            callback.onPropertyValueReceived(property, property == InkDeviceProperty.NOTE_WIDTH ? noteSizeWidth : noteSizeHeight);
        }

        @Override
        public void onBatteryStatusReceived(int batteryLevel, boolean isCharging) {
            // The value arrives boxed as Integer for BATTERY_LEVEL and as Boolean for any other
            // recorded property.
            callback.onPropertyValueReceived(property, property == InkDeviceProperty.BATTERY_LEVEL ? (Object) batteryLevel : (Object) isCharging);
        }

        @Override
        public void onSupportedParamsReceived(TreeMap<Short, Integer> supportedParams) {
        }

        @Override
        public void onParamValueReceived(SmartPadParameter smartPadParameter, int parameterValue) {
            // The parameter argument is not compared with the request; the int is reported under
            // the recorded property.
            callback.onPropertyValueReceived(property, parameterValue);
        }
    };

    private final SetSmartPadInfoCallback setInfoCallback = new SetSmartPadInfoCallback() {
        @Override
        public void onError(SmartPadError error) {
            // Set failures carry the same code as get failures, so the caller cannot tell the
            // SmartPadError apart.
            callback.onError(InkDeviceError.UNSUPPORTED_PROPERTY);
        }

        @Override
        public void onDeviceNameSet() {
            callback.onPropertySet(property);
        }

        @Override
        public void onDateTimeSet() {
            callback.onPropertySet(property);
        }

        @Override
        public void onModeSwitched(DeviceMode mode) {
        }

        @Override
        public void onParamSet() {
        }

        @Override
        public void onResetToDefaultsCompleted() {
        }

        @Override
        public void onAllFilesDeleted() {
        }
    };
}
