/*
 * Answers OkHttp authentication challenges by deciding whether to resend the rejected request once
 * with a usable token. If the request carried the active user's current token and has not been
 * retried, a token refresh is made and its body becomes the new bearer token. Otherwise, if an
 * active token exists and the request has not been retried, the request is resent with that
 * replacement token. Every resent request is tagged TAG_RETRIED, so a second rejection reports an
 * error and returns null, which tells OkHttp to stop retrying.
 */
package com.renreria.authentication.retrofit

import android.util.Log

import com.renreria.authentication.UserManager

import java.net.HttpURLConnection

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class RetrofitAuthenticator(
    private val userManager: UserManager,
    private val listener: RenreriaAuthenticationErrorListener? = null
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val previousJsonWebToken = response.request.header(AUTHORIZATION)

        // refresh only once, and only if the rejected request carried the current token
        if ((previousJsonWebToken.equals("$BEARER ${userManager.activeUser?.jsonWebToken}")) && TAG_RETRIED != response.request.tag()) {

            // A failed refresh passes its status code to the listener. A successful refresh with a
            // null body falls through to return null without notifying it.
            userManager.refreshAccessTokenSynchronous().also { result ->
                if (result.isSuccessful) {
                    result.body?.let { accessToken ->
                        return response.request.newBuilder()
                            .header(AUTHORIZATION, "$BEARER $accessToken")
                            .tag(TAG_RETRIED)
                            .build()
                    }
                } else {
                    listener?.onServerError(result.code)
                }
                return null
            }
        } else if (TAG_RETRIED != response.request.tag() && userManager.activeUser?.jsonWebToken != null) {
            // The active token was replaced meanwhile; retry once with it.
            return response.request.newBuilder()
                .header(AUTHORIZATION, "$BEARER ${userManager.activeUser?.jsonWebToken}")
                .tag(TAG_RETRIED)
                .build()
        } else {
            // Reached when the request was already retried or there is no active token.
            listener?.onServerError(HttpURLConnection.HTTP_UNAUTHORIZED)
            Log.e("authentication", "Server refreshed token, but new token is not accepted")
            return null
        }
    }

}
