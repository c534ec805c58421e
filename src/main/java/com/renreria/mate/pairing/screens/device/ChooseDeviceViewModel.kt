/*
 * Holds the state of the device-choice screen. This is the device types offered, which depend on
 * the build variant, and the row the user picked.
 */
package com.renreria.mate.pairing.screens.device

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.util.Utils

class ChooseDeviceViewModel(
        application: Application
) : PairingBaseViewModel(application) {

    /**
     * -1 means nothing is chosen; DevicesAdapter writes row indices here.
     */
    val selectedDevicePosition: MutableLiveData<Int> = MutableLiveData<Int>().apply {
        value = -1
    }
    /**
     * Two entries for the Bravetec variant, four otherwise; the list is built once per view model.
     */
    val deviceList: List<RenreriaDeviceType> = if (Utils.isBravetecVariant()) {
        listOf(
                RenreriaDeviceType.MB_AUGMENTED_PAPER,
                RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS
        )
    } else {
        listOf(
                RenreriaDeviceType.BAMBOO_SPARK,
                RenreriaDeviceType.INTUOS_PRO,
                RenreriaDeviceType.BAMBOO_SLATE,
                RenreriaDeviceType.BAMBOO_FOLIO
        )
    }
}
