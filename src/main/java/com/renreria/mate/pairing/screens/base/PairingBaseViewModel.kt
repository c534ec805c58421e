/*
 * Holds one start-over flag: false at start, set true by the button handler and reset to false by
 * the fragment when the dialog is dismissed.
 */
package com.renreria.mate.pairing.screens.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

open class PairingBaseViewModel(application: Application) : AndroidViewModel(application) {

    var startOverAlertShown: MutableLiveData<Boolean> = MutableLiveData()

    init {
        startOverAlertShown.value = false;
    }

    fun onStartOverButtonClicked() {
        startOverAlertShown.value = true
    }

}
