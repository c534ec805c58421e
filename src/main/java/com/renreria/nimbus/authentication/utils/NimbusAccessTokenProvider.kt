/*
 * Adapts two lambdas to AccessTokenProvider, running the matching lambda on each call without
 * caching.
 */
package com.renreria.nimbus.authentication.utils

import com.renreria.nimbus.core.utils.AccessTokenProvider

class NimbusAccessTokenProvider(
    private val accessToken: () -> String?,
    private val refreshAccessToken: () -> String?
) : AccessTokenProvider {

    override fun getAccessToken(): String? = accessToken()

    /**
     * The explicit invoke reaches the property, because a plain call here would resolve to this
     * method itself.
     */
    override fun refreshAccessToken(): String? = refreshAccessToken.invoke()
}
