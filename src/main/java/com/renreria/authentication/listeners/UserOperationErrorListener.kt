package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager

/**
 * Listener notified about possible error results from various backed operations.
 */
interface UserOperationErrorListener {

    /**
     * Handler for any problem which might trigger a backend operation to fail.
     * @param error error type.
     */
    fun onError(error: UserManager.Error)
}
