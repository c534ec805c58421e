/*
 * Callbacks for the outcome of a login attempt.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse

interface LoginListener {
    fun onSuccess(token: String)
    /**
     * errorResponse defaults to null, so an error can be reported without a server body.
     */
    fun onError(error: UserManager.Error, errorResponse: AuthErrorResponse? = null)
}
