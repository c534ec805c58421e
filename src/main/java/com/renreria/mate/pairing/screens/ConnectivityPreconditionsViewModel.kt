/*
 * Holds the UI state for a pairing connectivity-check screen as LiveData flags: whether to show an
 * alert that location is unavailable and whether to show a go-to-settings dialog. It also checks
 * Google Play services availability. Both flags start false in init, and this class only ever sets
 * them to true, never back to false.
 */
package com.renreria.mate.pairing.screens

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.util.Utils

class ConnectivityPreconditionsViewModel(application: Application) : PairingBaseViewModel(application) {
    /**
     * Keeps the application context rather than an Activity, so the ViewModel can outlive screen
     * rotations without holding a destroyed screen.
     */
    private val context = application.applicationContext
    val locationChangeUnavailableAlertShown = MutableLiveData<Boolean>()
    var requestedPermission: Permissions? = null
    val goToSettingDialogShown = MutableLiveData<Boolean>()

    init {
        locationChangeUnavailableAlertShown.value = false
        goToSettingDialogShown.value = false
    }

    fun onLocationChangeUnavailable() {
        // Raises the alert only when location is really off; if it is on, the flag is left as it
        // was.
        if (!Utils.isLocationEnabled(context)) {
            locationChangeUnavailableAlertShown.value = true
        }
    }

    fun onGoToSettingsDialogRequested() {
        goToSettingDialogShown.value = true
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other result code gives false.
     */
    fun isGooglePlayServicesAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
