/*
 * Turns a chosen orientation button id into a numeric code from 0 to 3 and keeps it in the device
 * preferences, which getOrientation reads back.
 */
package com.renreria.mate.pairing.screens.orientation

import android.app.Application
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences

open class DeviceOrientationViewModel(application: Application) : PairingBaseViewModel(application) {
    val devicePreferences: DevicePreferences = Preferences.getDevicePreferences(application)

    /**
     * An id other than the four orientation buttons matches no branch and leaves the stored value
     * untouched; for example, the landscape button stores 1.
     */
    fun handleOrientationClick(viewId: Int) {
        when (viewId) {
            R.id.btnOrientationPortrait -> setOrientation(0)
            R.id.btnOrientationLandscape -> setOrientation(1)
            R.id.btnOrientationReversePortrait -> setOrientation(2)
            R.id.btnOrientationReverseLandscape -> setOrientation(3)
        }
    }

    private fun setOrientation(selectedOrientation: Int) {
        // Writes only when the value differs, which skips a redundant preference update.
        if (devicePreferences.preferredOrientation != selectedOrientation) {
            devicePreferences.preferredOrientation = selectedOrientation
        }
    }

    fun getOrientation(): Int {
        return devicePreferences.preferredOrientation
    }

}
