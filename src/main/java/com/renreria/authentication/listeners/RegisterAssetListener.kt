package com.renreria.authentication.listeners

/**
 * Listener notified about asset registration operation results.
 */
interface RegisterAssetListener : UserOperationErrorListener {

    /** Asset is correctly registered */
    fun onAssetRegistered()
}
