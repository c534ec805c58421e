/*
 * Recomputes the combined smartpad precondition flag whenever any watched flag changes, ignoring
 * the changed value itself.
 */
package com.renreria.mate.connectivity

import androidx.lifecycle.Observer

internal object PreconditionObserver : Observer<Boolean?> {

    override fun onChanged(value: Boolean?) {
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value =
                SmartpadConnectivityState.checkIsConnectivityPossible()
    }
}
