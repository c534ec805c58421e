/*
 * Keeps the success screen's state: a flag the fragment observes to show the memory-reset dialog,
 * and a call recording onboarding as completed.
 */
package com.renreria.mate.pairing.screens.success

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.Preferences

class PairingSuccessViewModel(application: Application): PairingBaseViewModel(application) {

    /**
     * Starts false so the observer shows nothing until the hidden gesture sets it.
     */
    val showResetMemoryAlert: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        value = false
    }

    fun onPairingFinished() {
        Preferences.getAppPreferences(getApplication()).isOnBoardingCompleted = true
    }

}
