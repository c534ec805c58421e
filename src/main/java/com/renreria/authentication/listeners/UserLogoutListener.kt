package com.renreria.authentication.listeners

/**
 * Listener notified about logout details.
 */
interface UserLogoutListener {

    /**
     * Triggered when the user logout event is completed.
     */
    fun onUserLogout()
}
