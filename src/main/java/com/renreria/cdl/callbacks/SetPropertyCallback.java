/*
 * Told either that a property was written or, through an InkDeviceError, why the write failed.
 */
package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceProperty;

public interface SetPropertyCallback {
    void onPropertySet(InkDeviceProperty property);

    void onError(InkDeviceError error);
}
