/*
 * Receives the answers to SmartPadClient's get requests, with one method for each kind of value
 * and onError for a request that failed.
 */
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

public interface GetSmartPadInfoCallback {
    void onError(SmartPadError error);

    void onDeviceNameReceived(String name);

    void onDateTimeReceived(long date);

    void onDeviceModeReceived(DeviceMode mode);

    void onDeviceIdReceived(String id);

    void onElectronicSerialNumberReceived(String esnHex);

    void onFirmwareVersionReceived(FirmwareType firmwareType, String firmware);

    void onNoteSizeReceived(int noteSizeWidth, int noteSizeHeight);

    void onBatteryStatusReceived(int batteryLevel, boolean isCharging);

    /**
     * The TreeMap keeps the keys in ascending order of their short codes.
     */
    void onSupportedParamsReceived(TreeMap<Short, Integer> supportedParams);

    /**
     * Answers getParameter and names the parameter that was asked for, so one callback can serve
     * several requests.
     */
    void onParamValueReceived(SmartPadParameter smartPadParameter, int parameterValue);
}
