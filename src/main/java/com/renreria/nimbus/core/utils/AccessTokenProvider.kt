package com.renreria.nimbus.core.utils

/**
 * Supplies the bearer token sent with each Nimbus request, and a new one once the server refuses it.
 */
interface AccessTokenProvider {

    fun getAccessToken(): String?

    /**
     * Blocks on the network and returns the new token; throws when the refresh is refused.
     */
    fun refreshAccessToken(): String?
}
