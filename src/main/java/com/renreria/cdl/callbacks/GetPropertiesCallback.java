/*
 * Receives all requested property values in one map, ordered by the enum's declaration order.
 */
package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceProperty;

import java.util.TreeMap;

public interface GetPropertiesCallback {
    void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> properties);
}
