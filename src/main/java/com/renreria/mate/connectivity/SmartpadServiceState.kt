/*
 * Holds process-wide LiveData flags for the smartpad service and device connection, low battery,
 * file transfers and live-mode strokes. The enabled flag is exposed only as read-only LiveData;
 * its setter posts an event, so a read right after a write may still see the old value until the
 * main thread applies it.
 */
package com.renreria.mate.connectivity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.event.LiveDataEvent

object SmartpadServiceState {
    val isServiceConnected: MutableLiveData<Boolean?> = MutableLiveData(false)
    val isDeviceConnected: MutableLiveData<Boolean?> = MutableLiveData(false)
    val isDeviceBatteryLow: MutableLiveData<LiveDataEvent<Boolean>?> =
        MutableLiveData(LiveDataEvent(false))
    val isTransferringFiles: MutableLiveData<Boolean?> = MutableLiveData(false)
    // list of current strokes in live mode
    val liveModeCurrentStrokes: MutableLiveData<ArrayList<Stroke?>?> = MutableLiveData()

    private val serviceEnabledMutableLiveData = MutableLiveData<LiveDataEvent<Boolean>?>()
    val serviceEnabledLiveData: LiveData<LiveDataEvent<Boolean>?> = serviceEnabledMutableLiveData
    var serviceEnabled: Boolean
        get() = serviceEnabledMutableLiveData.value?.peekContent() ?: false
        set(enabled) {
            serviceEnabledMutableLiveData.postValue(LiveDataEvent(enabled))
        }
}
