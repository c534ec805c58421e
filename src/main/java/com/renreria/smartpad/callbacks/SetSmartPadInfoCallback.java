/*
 * Receives the results of requests that change the pad, such as renaming it, setting its time,
 * switching its mode or deleting all files, with onError for a failure.
 */
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;

public interface SetSmartPadInfoCallback {
    void onError(SmartPadError error);

    void onDeviceNameSet();

    void onDateTimeSet();

    void onModeSwitched(DeviceMode mode);

    void onParamSet();

    void onResetToDefaultsCompleted();

    void onAllFilesDeleted();
}
