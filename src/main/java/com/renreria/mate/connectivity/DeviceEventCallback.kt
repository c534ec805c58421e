/*
 * Takes events from the ink device library's EventCallback and routes them by kind. Button presses
 * and the hold-button confirmation prompt go to the button listener, and status changes go to the
 * status listener. Charging state and battery level are written to device preferences. A
 * confirmation timeout is published on SmartpadBus as a failed user confirmation, and every other
 * event and every completed action is ignored.
 */
package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.cdl.callbacks.EventCallback
import com.renreria.cdl.enums.InkDeviceEvent
import com.renreria.cdl.enums.InkDeviceStatus
import com.renreria.cdl.enums.UserAction
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.event.rxbus.UserConfirmationEvent
import com.renreria.mate.event.rxbus.UserConfirmationState
import com.renreria.mate.preferences.Preferences

class DeviceEventCallback(private val context: Context,
                          private val onDeviceButtonPressListener: OnDeviceButtonPressListener,
                          private val onStatusChangedListener: OnStatusChangedListener
) : EventCallback {

    companion object {
        private const val DEBUG = false
        private const val TAG = "DeviceEventCallback"
    }

    /**
     * value arrives as Any and each branch casts it to the type it expects, so a payload of
     * another type throws ClassCastException.
     */
    override fun onEvent(event: InkDeviceEvent, value: Any) {
        when (event) {
            InkDeviceEvent.BUTTON_PRESSED_EVENT -> {
                onDeviceButtonPressListener.onButtonPressed()
            }
            InkDeviceEvent.CONNECTION_CONFIRMATION_TIMEOUT -> {
                // Subscribers waiting on a user confirmation receive FAILED.
                SmartpadBus.publish(UserConfirmationEvent(UserConfirmationState.FAILED))
            }
            InkDeviceEvent.IS_CHARGING_EVENT -> persistBatteryStatus(value as Boolean)
            InkDeviceEvent.BATTERY_LEVEL_EVENT -> handleBatteryLevelEvent(value as Int)
            InkDeviceEvent.STATUS_CHANGED -> {
                onStatusChangedListener.onStatusChanged(value as InkDeviceStatus)
            }
            else -> {
            }
        }
    }

    /**
     * Only HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE reaches the listener; other expected
     * actions are dropped.
     */
    override fun onUserActionExpected(userAction: UserAction) {
        if (userAction == UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
            onDeviceButtonPressListener.onButtonTapToConfirm()
        }
    }

    /**
     * Completion results, success or not, are not acted on.
     */
    override fun onUserActionCompleted(userAction: UserAction, success: Boolean) {
    }

    /**
     * The level is stored unchanged; for example, 80 is saved as the last battery level.
     */
    private fun handleBatteryLevelEvent(value: Int) {
        persistBatteryLevel(value)
    }

    /**
     * Preferences are fetched from the context on each write rather than cached.
     */
    private fun persistBatteryLevel(value: Int) {
        val devicePreferences = Preferences.getDevicePreferences(context)
        devicePreferences.setDeviceLastBatteryLevel(value)
    }

    private fun persistBatteryStatus(value: Boolean) {
        val devicePreferences = Preferences.getDevicePreferences(context)
        devicePreferences.setDeviceBatteryState(value)
    }

    /**
     * Implemented by the owner, which receives each status cast from the event payload.
     */
    interface OnStatusChangedListener {
        fun onStatusChanged(status: InkDeviceStatus)
    }

    /**
     * onButtonPressed fires on BUTTON_PRESSED_EVENT and onButtonTapToConfirm on the hold-button
     * prompt.
     */
    interface OnDeviceButtonPressListener {
        fun onButtonPressed()
        fun onButtonTapToConfirm()
    }
}
