/*
 * Stamps each request in the OkHttp chain with a bearer Authorization header built from the active
 * user's token.
 */
package com.renreria.authentication.retrofit

import com.renreria.authentication.UserManager

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class RetrofitAuthorizationInterceptor(private val userManager: UserManager) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val jsonWebToken = userManager.activeUser?.jsonWebToken ?: ""

        // addHeader appends, so an Authorization header already on the request is kept alongside
        // this one.
        val request: Request = chain.request()
            .newBuilder()
            .addHeader(AUTHORIZATION, "Bearer $jsonWebToken")
            .build()

        return chain.proceed(request)
    }
}
