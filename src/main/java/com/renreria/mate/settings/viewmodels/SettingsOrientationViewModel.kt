/*
 * Turns the preferred rotation stored in the inherited devicePreferences into the id of the
 * matching orientation button, so a settings screen can mark the current choice.
 */
package com.renreria.mate.settings.viewmodels

import android.app.Application
import android.view.Surface
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.orientation.DeviceOrientationViewModel

class SettingsOrientationViewModel(application: Application) : DeviceOrientationViewModel(application) {
    fun getSelectedOrientationViewId() : Int {
        // Any value outside the four Surface rotation constants falls back to the portrait button,
        // the same result as ROTATION_0.
        return when(devicePreferences.preferredOrientation) {
            Surface.ROTATION_0 -> {
                 R.id.btnOrientationPortrait
            }
            Surface.ROTATION_90 -> {
                R.id.btnOrientationLandscape
            }
            Surface.ROTATION_180 -> {
                R.id.btnOrientationReversePortrait
            }
            Surface.ROTATION_270 -> {
                R.id.btnOrientationReverseLandscape
            }
            else -> {
                R.id.btnOrientationPortrait
            }
        }
    }
}
