/*
 * Maps five smartpad DeviceType values to their InkDeviceType counterparts, returning null for any
 * other device type.
 */
package com.renreria.mate.preferences.inkdevice

import com.renreria.cdl.enums.InkDeviceType
import com.renreria.smartpad.enums.DeviceType

fun DeviceType.toInkDeviceType(): InkDeviceType? {
    // The else branch covers every DeviceType not listed, so callers must handle null.
    return when (this) {
        DeviceType.DISCOVERY -> InkDeviceType.BAMBOO_SPARK
        DeviceType.COLUMBIA_CONSUMER -> InkDeviceType.BAMBOO_SLATE
        DeviceType.COLUMBIA_CREATIVE -> InkDeviceType.SKETCHPAD_PRO
        DeviceType.VIPER -> InkDeviceType.INTUOS_PRO
        DeviceType.BARBERA -> InkDeviceType.PHU_111
        else -> null
    }
}
