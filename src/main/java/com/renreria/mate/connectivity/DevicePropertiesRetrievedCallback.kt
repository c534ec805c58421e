/*
 * Turns the property map returned by an ink device into stored device settings and a low-battery
 * signal. onPropertiesRetrieved scans every entry once and keeps only values of the expected type
 * in locals with sentinel defaults. It writes to the shared DevicePreferences only after the scan,
 * and each write is guarded so that missing or invalid values leave the stored settings untouched.
 * The device name is the exception and is written during the scan. Note size goes through
 * persistNoteSize, which also picks one of two fixed DP page sizes.
 */
package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.cdl.callbacks.GetPropertiesCallback
import com.renreria.cdl.enums.InkDeviceProperty
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.inkdevice.SparkConfig
import com.renreria.mate.util.WLog
import java.util.TreeMap

/**
 * Subclasses reach the same DevicePreferences instance through the protected field.
 */
open class DevicePropertiesRetrievedCallback(context: Context) : GetPropertiesCallback {

    val log = WLog(DevicePropertiesRetrievedCallback::class.java.simpleName, false)
    protected val preferences: DevicePreferences = Preferences.getDevicePreferences(context)

    override fun onPropertiesRetrieved(properties: TreeMap<InkDeviceProperty, Any>) {
        // -1 marks battery and point rate as not reported, 0 marks note size as missing and empty
        // strings mark missing firmware parts; the checks after the loop rely on these values.
        var batteryLevel = -1
        var charging = false
        var noteWidth = 0
        var noteHeight = 0
        var firmwareBLE = ""
        var firmwareMCU = ""
        var pointRatio = -1
        // A value whose runtime type does not match its key is skipped and leaves the default.
        // TreeMap iterates in key order, but apart from the device name nothing is written until
        // the loop ends, so order does not change the outcome.
        properties.entries.forEach {
            log.i("getProperties callback: $it")
            when (it.key) {
                InkDeviceProperty.BATTERY_LEVEL -> {
                    if (it.value is Int) {
                        batteryLevel = it.value as Int
                    }
                }
                InkDeviceProperty.IS_CHARGING -> {
                    if (it.value is Boolean) {
                        charging = it.value as Boolean
                    }
                }
                InkDeviceProperty.NOTE_WIDTH -> {
                    if (it.value is Int) {
                        noteWidth = it.value as Int
                    }
                }
                InkDeviceProperty.NOTE_HEIGHT -> {
                    if (it.value is Int) {
                        noteHeight = it.value as Int
                    }
                }
                // Unlike the other properties, the name goes straight to preferences inside the
                // loop.
                InkDeviceProperty.DEVICE_NAME -> {
                    if (it.value is String) {
                        preferences.deviceName = it.value as String
                    }
                }
                InkDeviceProperty.FIRMWARE_VERSION_BLE -> {
                    if (it.value is String) {
                        firmwareBLE = it.value as String
                    }
                }
                InkDeviceProperty.FIRMWARE_VERSION_MCU -> {
                    if (it.value is String) {
                        firmwareMCU = it.value as String
                    }
                }
                InkDeviceProperty.POINTS_RATE -> {
                    if (it.value is Int) {
                        pointRatio = it.value as Int
                    }
                }
                else -> {
                    // Don't care
                }
            }
        }
        // Both sides must be positive; a map carrying only one of them changes nothing.
        if (noteWidth > 0 && noteHeight > 0) {
            persistNoteSize(noteWidth, noteHeight)
        }
        if (batteryLevel > -1) {
            // The event is raised only when the level is at or under the threshold, the device is
            // not charging and the current event is not already true; a null value counts as not
            // raised. Example: level equal to the threshold, charging false and previous event
            // false gives a new LiveDataEvent(true).
            if (batteryLevel <= SparkConfig.BATTERY_LEVEL_NOTIFICATION_VALUE && SmartpadServiceState.isDeviceBatteryLow.value?.peekContent() != true && !charging) {
                SmartpadServiceState.isDeviceBatteryLow.value = LiveDataEvent(true)
            }
            // Battery info is stored whenever a level was reported, even above the threshold.
            preferences.updateBatteryInfo(batteryLevel, charging)
        }
        // Example: BLE "1.2" and MCU "3.4" are stored as "1.2-3.4"; if either part is missing, the
        // stored version is kept.
        if (firmwareBLE.isNotEmpty() && firmwareMCU.isNotEmpty()) {
            val scannedFirmwareVersion = "$firmwareBLE-$firmwareMCU"
            preferences.deviceFirmwareVersion = scannedFirmwareVersion
        }
        if (pointRatio > -1) {
            preferences.devicePointRatio = pointRatio
        }
    }

    private fun persistNoteSize(noteWidth: Int, noteHeight: Int) {
        log.w("persisNoteSize width: $noteWidth / height: $noteHeight")
        // INTUOS_PRO uses 0.02 as the scale factor, and every other device type uses
        // SparkConfig.DP_FACTOR.
        val pageDimension = if (preferences.deviceType == InkDeviceType.INTUOS_PRO) 0.02f else SparkConfig.DP_FACTOR
        // Width and height are stored swapped: preferences.width takes the reported height.
        preferences.width = noteHeight
        preferences.height = noteWidth
        // Exact float equality chooses the layout: only a scaled height of exactly 864 gives
        // 864×1188 DP, and any other result falls back to 592×864.
        if (noteHeight * pageDimension == 864f) {
            preferences.widthDP = 864
            preferences.heightDP = 1188
        } else {
            preferences.widthDP = 592
            preferences.heightDP = 864
        }
    }

    companion object {
        /**
         * Holds exactly the eight keys that the when branches of onPropertiesRetrieved handle; any
         * other key falls into the ignored branch.
         */
        val deviceInfoProperties: ArrayList<InkDeviceProperty> = arrayListOf(
                InkDeviceProperty.BATTERY_LEVEL,
                InkDeviceProperty.IS_CHARGING,
                InkDeviceProperty.DEVICE_NAME,
                InkDeviceProperty.NOTE_WIDTH,
                InkDeviceProperty.NOTE_HEIGHT,
                InkDeviceProperty.FIRMWARE_VERSION_BLE,
                InkDeviceProperty.FIRMWARE_VERSION_MCU,
                InkDeviceProperty.POINTS_RATE
        )
    }
}
