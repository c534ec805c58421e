/*
 * Completion callback for enabling live mode; it ignores the result.
 */
package com.renreria.mate.connectivity

import com.renreria.cdl.callbacks.OnCompleteCallback

internal object LiveModeStartCompleteCallback : OnCompleteCallback {
    override fun onComplete(result: Boolean?) {

    }

}
