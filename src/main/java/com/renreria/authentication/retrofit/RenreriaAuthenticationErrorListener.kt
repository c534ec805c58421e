package com.renreria.authentication.retrofit

/**
 * Interface definition for a callback to be invoked when an error takes place during the communication with the server
 */
interface RenreriaAuthenticationErrorListener {
    /**
     * Called with the error code when the server communication fails.
     */
    fun onServerError(error: Int)
}
