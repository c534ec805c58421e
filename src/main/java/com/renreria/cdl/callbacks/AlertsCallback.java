/*
 * Receives the InkDeviceAlert values a device raises after InkDevice.subscribe.
 */
package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceAlert;

public interface AlertsCallback {
    void onAlert(InkDeviceAlert alert);
}
