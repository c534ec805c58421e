package com.renreria.authentication.listeners

/**
 * Listener notified about new access token refresh results.
 */
interface AccessTokenListener : UserOperationErrorListener {

    /**
     * Successful result of new access token refresh.
     * @param responseAsStr new access token.
     */
    fun onSuccess(responseAsStr: String)
}
