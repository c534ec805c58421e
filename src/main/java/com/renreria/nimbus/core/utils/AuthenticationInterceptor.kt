/*
 * Puts a bearer Authorization header on each outgoing request. The two header constants here are
 * shared with AccessTokenAuthenticator, which compares against the same format.
 */
package com.renreria.nimbus.core.utils

import okhttp3.Interceptor
import okhttp3.Response

internal const val AUTHORIZATION = "Authorization"
internal const val BEARER = "Bearer"

/**
 * Sends the current access token with every request.
 */
class AuthenticationInterceptor(private val accessTokenProvider: AccessTokenProvider) : Interceptor {

    /**
     * header replaces any Authorization value the request already carried.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder()
            .header(AUTHORIZATION, "$BEARER ${accessTokenProvider.getAccessToken() ?: ""}")
            .build())
}
