/*
 * Callback reporting whether an app stream activation request succeeded.
 */
package com.renreria.nimbus.authentication.listeners

interface AppStreamActivationListener {
    fun onAppStreamActivationResponse(success: Boolean)
}
