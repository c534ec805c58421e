/*
 * Lists the kinds of connection a request can be for.
 */
package com.renreria.mate.settings.utils

enum class ConnectionRequest {
    PAIR_DEVICE, LIVE_MODE, FILE_TRANSFER
}
