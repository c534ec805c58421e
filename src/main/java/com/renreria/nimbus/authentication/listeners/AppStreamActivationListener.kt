package com.renreria.nimbus.authentication.listeners

/**
 * Reports only whether activation succeeded, with no error detail.
 */
internal interface AppStreamActivationListener {
    fun onAppStreamActivationResponse(success: Boolean)
}
