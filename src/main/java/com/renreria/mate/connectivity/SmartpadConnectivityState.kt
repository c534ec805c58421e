/*
 * Tracks location permission, location service and Bluetooth state as LiveData flags and combines
 * them into one readiness flag. initStates seeds the flags from the current system state. The
 * other entry points each refresh one flag from a callback or broadcast, and PreconditionObserver
 * recomputes the combined flag through checkIsConnectivityPossible.
 */
package com.renreria.mate.connectivity

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.extensions.updateValueOnlyIfChanged
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.util.Utils

object SmartpadConnectivityState {

    val isLocationPermissionGranted = MutableLiveData<Boolean>()

    val isLocationServiceEnabled = MutableLiveData<Boolean>()

    val isBluetoothServiceEnabled = MutableLiveData<Boolean>()

    /**
     * Updated only while it has an active observer, since MediatorLiveData observes its sources
     * only then.
     */
    val areSmartpadPreconditionsSatisfied = MediatorLiveData<Boolean>()

    /**
     * All flags start false, so readiness reads false until initStates runs.
     */
    init {
        isLocationPermissionGranted.value = false
        isLocationServiceEnabled.value = false
        isBluetoothServiceEnabled.value = false

        areSmartpadPreconditionsSatisfied.addSource(isLocationPermissionGranted, PreconditionObserver)
        areSmartpadPreconditionsSatisfied.addSource(isLocationServiceEnabled, PreconditionObserver)
        areSmartpadPreconditionsSatisfied.addSource(isBluetoothServiceEnabled, PreconditionObserver)
    }

    fun initStates(context: Context) {
        checkLocationPermissionGranted(context)
        onLocationStateChangeReceived(context)
        isBluetoothServiceEnabled.updateValueOnlyIfChanged(Utils.isBluetoothEnabled(context))
    }

    fun checkLocationPermissionGranted(context: Context) {
        isLocationPermissionGranted.updateValueOnlyIfChanged(Permissions.isLocationPermissionGranted(context))
    }

    fun onLocationStateChangeReceived(context: Context) {
        isLocationServiceEnabled.updateValueOnlyIfChanged(Utils.isLocationEnabled(context))
    }

    /**
     * Sets LiveData values directly, so it must run on the main thread.
     */
    fun onBluetoothIntentReceived(intent: Intent) {
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
        val prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Int.MIN_VALUE)
        // A missing extra reads as Int.MIN_VALUE and matches no branch. STATE_ON counts only right
        // after TURNING_ON, and other states such as STATE_OFF leave the flag unchanged.
        when {
            state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON ->
                isBluetoothServiceEnabled.value = true
            state == BluetoothAdapter.STATE_TURNING_OFF ->
                isBluetoothServiceEnabled.value = false
        }
    }

    /**
     * Null flags count as false.
     */
    internal fun checkIsConnectivityPossible(): Boolean {
        return isLocationPermissionGranted.value == true &&
                isLocationServiceEnabled.value == true &&
                isBluetoothServiceEnabled.value == true
    }

}
