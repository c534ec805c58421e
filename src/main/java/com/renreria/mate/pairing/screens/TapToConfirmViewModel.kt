/*
 * Adds nothing to PairingBaseViewModel; the confirm fragment creates its own instance.
 */
package com.renreria.mate.pairing.screens

import android.app.Application
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel

class TapToConfirmViewModel(application: Application): PairingBaseViewModel(application)
