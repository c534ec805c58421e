/*
 * Passes error and debug messages to Android's log only while DEBUG is true; it is false here, so
 * both methods log nothing.
 */
package com.renreria.nimbus.core.utils

import android.util.Log

object NimbusLogger {

    private const val DEBUG = false

    fun error(tag: String, message: String, error: Throwable) {
        if (DEBUG) {
            Log.e(tag, message, error)
        }
    }

    fun debug(tag: String, message: String) {
        if (DEBUG) {
            Log.d(tag, message)
        }
    }
}
