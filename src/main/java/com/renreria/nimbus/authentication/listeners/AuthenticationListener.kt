package com.renreria.nimbus.authentication.listeners

import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

/**
 * errorResponse defaults to null, so an error can be reported without a parsed server body.
 */
interface AuthenticationListener<T> {
    /**
     * Gets invoked when the authentication request was successful.
     * @param result An object of type [T] parsed from the request result.
     */
    fun onSuccess(result: T)

    /**
     * Gets invoked when the authentication request has failed for some reason.
     * @param error An [AuthenticationError] indicating what went wrong during the request.
     */
    fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse? = null)
}
