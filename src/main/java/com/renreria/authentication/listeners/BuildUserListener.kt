package com.renreria.authentication.listeners

import com.renreria.authentication.models.RenreriaUser

/**
 * Listener notified about new user build results.
 */
interface BuildUserListener : UserOperationErrorListener {

    /**
     * User object creation.
     * @param user new user object if the user was successfully authenticated.
     */
    fun onUserBuild(user: RenreriaUser)
}
