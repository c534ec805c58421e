/*
 * Maps a numeric error code to one of the known network error kinds.
 */
package com.renreria.mate.cloud

import kotlin.jvm.JvmStatic

enum class NetworkError(val errorCode: Int) {
    CONNECTION_TIMED_OUT(0), BAD_REQUEST(400), UNKNOWN(0);

    companion object {
        @JvmStatic
        fun fromErrorCode(errorCode: Int): NetworkError {
            // The first match in declaration order wins, so 0 gives CONNECTION_TIMED_OUT, 400
            // gives BAD_REQUEST, and any other code gives UNKNOWN.
            return values().firstOrNull { it.errorCode == errorCode } ?: UNKNOWN
        }
    }

}
