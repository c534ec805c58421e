package com.renreria.nimbus.core.utils

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp calls this on a 401. The request is retried once with a new token; returning null lets the
 * 401 reach the caller.
 */
class AccessTokenAuthenticator(private val accessTokenProvider: AccessTokenProvider) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val token = synchronized(accessTokenProvider) {
            val current = accessTokenProvider.getAccessToken()
            // Another request may have refreshed the token meanwhile: then that one is used.
            if (!current.isNullOrEmpty() && response.request.header(AUTHORIZATION) != "$BEARER $current") current else try {
                accessTokenProvider.refreshAccessToken()
            } catch (e: Exception) {
                NimbusLogger.error(TAG, "Access token refresh failed", e)
                null
            }
        } ?: return null
        return response.request.newBuilder().header(AUTHORIZATION, "$BEARER $token").build()
    }

    private companion object {
        const val TAG = "AccessTokenAuthenticator"
    }
}
