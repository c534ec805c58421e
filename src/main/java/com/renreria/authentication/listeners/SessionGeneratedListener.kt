/*
 * Receives either a generated session identifier or an error.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager

interface SessionGeneratedListener {
    fun onSessionReceived(sessionId: String)
    fun onError(error: UserManager.Error)
}
