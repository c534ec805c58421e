package com.renreria.authentication.listeners

/**
 * Listener notified about various backend operations success results.
 */
interface UserOperationListener : UserOperationErrorListener {

    /**
     * Generic completion callback for a backend operation.
     */
    fun onOperationCompleted()
}
