/*
 * Adapter joining the user build, error and logout callbacks with empty defaults, so a subclass
 * overrides only what it needs.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager
import com.renreria.authentication.models.RenreriaUser

abstract class UserAuthenticationListener : BuildUserListener, UserLogoutListener {
    override fun onUserBuild(user: RenreriaUser) {}
    override fun onError(error: UserManager.Error) {}
    override fun onUserLogout() {}
}
