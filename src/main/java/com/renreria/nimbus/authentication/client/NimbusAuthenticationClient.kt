/*
 * Wraps an identity service's HTTP API so callers can log in, sign up, refresh an access token,
 * check whether an email is available and fetch countries. Each asynchronous method runs its call
 * on the IO scheduler and delivers the result to an AuthenticationListener on the Android main
 * thread. Login and sign-up share one response handler, and it sends non-2xx responses to a shared
 * failure handler. Token refresh has an asynchronous form and a blocking form, and both turn the
 * response into an AuthCallResult through one parser.
 */
package com.renreria.nimbus.authentication.client

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.requests.EmailAvailabilityRequest
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.requests.RefreshTokenRequest
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.NimbusBaseClient
import com.renreria.nimbus.core.utils.NimbusLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class NimbusAuthenticationClient : NimbusBaseClient("https://id.example/") {
    /**
     * The Retrofit-style service proxy comes from the base class's createClient, and every method
     * below calls through it.
     */
    private val renreriaIdApi = createClient(service = RenreriaIdApi::class.java)

    fun login(
        request: LoginRequest,
        tokenListener: AuthenticationListener<AuthTokenResponse>
    ) {
        // Because the call yields a Response wrapper, HTTP error statuses arrive in the success
        // lambda, and only transport or parsing failures reach the error lambda as
        // EstablishingConnection.
        renreriaIdApi.login(request, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resp ->
                    handleLoginSuccess(resp, tokenListener)
                },
                { _ ->
                    tokenListener.onError(AuthenticationError.EstablishingConnection)
                }
            )
    }

    fun signUp(
        request: SignUpRequest,
        tokenListener: AuthenticationListener<AuthTokenResponse>
    ) {
        // Sign-up produces the same token response as login, so it reuses handleLoginSuccess and
        // its failure path unchanged.
        renreriaIdApi.signUp(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resp ->
                    handleLoginSuccess(resp, tokenListener)
                },
                { _ ->
                    tokenListener.onError(AuthenticationError.EstablishingConnection)
                }
            )
    }

    fun refreshAccessToken(
        refreshToken: String,
        accessTokenListener: AuthenticationListener<AuthTokenResponse>
    ) {
        renreriaIdApi.refreshAccessToken(RefreshTokenRequest(token = refreshToken))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The refresh token is passed to the parser, but the parser does not read it
                    // when building the result.
                    val callResult = parseRefreshAccessTokenResponse(it, refreshToken)
                    // AuthCallResult has only Success and Error, so these two checks cover every
                    // value the parser can return.
                    if (callResult is AuthCallResult.Success) {
                        accessTokenListener.onSuccess(callResult.authTokenResponse)
                    } else if (callResult is AuthCallResult.Error) {
                        accessTokenListener.onError(callResult.error)
                    }
                },
                {
                    accessTokenListener.onError(AuthenticationError.EstablishingConnection)
                }
            )
    }

    /**
     * blockingGet blocks the calling thread until the call completes. Any exception, including a
     * network failure, is logged and returned as Error(EstablishingConnection) rather than thrown.
     */
    fun refreshAccessTokenSynchronous(refreshToken: String): AuthCallResult {
        NimbusLogger.debug(TAG, "refreshAccessTokenSynchronous")
        return try {
            val response = renreriaIdApi.refreshAccessToken(RefreshTokenRequest(token = refreshToken))
                .blockingGet()
            parseRefreshAccessTokenResponse(response, refreshToken)
        } catch (e: Exception) {
            NimbusLogger.error(TAG, "refreshAccessTokenSynchronous FAILED", e)
            AuthCallResult.Error(AuthenticationError.EstablishingConnection)
        }
    }

    fun checkEmailAvailability(
        email: String,
        listener: AuthenticationListener<Boolean>
    ) {
        renreriaIdApi.checkEmailAvailability(EmailAvailabilityRequest(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resp ->
                    if (!resp.isSuccessful) {
                        // A non-2xx status is reported as a connection error, so callers cannot
                        // tell it apart from a network failure.
                        NimbusLogger.debug(TAG, "Email Availability Server Error: ${resp.code()}")
                        listener.onError(AuthenticationError.EstablishingConnection)
                    } else {
                        // A 2xx response with no body, or with a null flag, reports the email as
                        // unavailable rather than raising an error.
                        val isEmailAvailable = resp.body()?.isAvailable ?: false
                        NimbusLogger.debug(TAG, "Email Available: $isEmailAvailable")
                        listener.onSuccess(isEmailAvailable)
                    }
                },
                {
                    NimbusLogger.debug(TAG, "Email Availability Connection Error")
                    listener.onError(AuthenticationError.EstablishingConnection)
                }
            )
    }

    fun getCountries(
        listener: AuthenticationListener<CountriesResponse>
    ) {
        renreriaIdApi.getCountries()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { resp ->
                    val countries = resp.body()
                    // Both conditions must hold. A 2xx response with a null body is treated like a
                    // server error.
                    if (resp.isSuccessful && countries != null) {
                        NimbusLogger.debug(TAG, "Countries fetched: $countries")
                        listener.onSuccess(countries)
                    } else {
                        NimbusLogger.debug(TAG, "Countries Server Error")
                        listener.onError(AuthenticationError.EstablishingConnection)
                    }
                },
                {
                    NimbusLogger.debug(TAG, "Countries Connection Error")
                    listener.onError(AuthenticationError.EstablishingConnection)
                }
            )
    }

    /**
     * Handles every HTTP response from login and sign-up, and delegates non-2xx statuses to
     * handleLoginFailure.
     */
    private fun handleLoginSuccess(
        resp: Response<AuthTokenResponse>,
        tokenListener: AuthenticationListener<AuthTokenResponse>
    ) {
        val response = resp.body()
        NimbusLogger.debug(TAG, "onResponse: $response")
        if (resp.isSuccessful) {
            // A token that is present but blank counts as failure. For example, a 200 response
            // whose nimbusAccessToken is "" yields GetAccessTokenFailed.
            if (response != null && response.nimbusAccessToken.isNotBlank()) {
                tokenListener.onSuccess(response)
            } else {
                NimbusLogger.debug(TAG, "Couldn't get Access Token!")
                tokenListener.onError(AuthenticationError.GetAccessTokenFailed)
            }
        } else {
            handleLoginFailure(resp, tokenListener)
        }
    }

    private fun handleLoginFailure(
        response: Response<AuthTokenResponse>,
        tokenListener: AuthenticationListener<AuthTokenResponse>
    ) {
        // An OkHttp response body can be read only once, so its text is captured here and reused
        // for parsing.
        val error = response.errorBody()
        val content = error?.string()
        // The body may be missing or may not be JSON. A null string makes Gson return null, and
        // malformed JSON is caught, so obj may be null either way.
        val obj: AuthErrorResponse? = try {
            Gson().fromJson(content, AuthErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

        val errorMessage = """NOT SUCCESSFUL!!!
                    |RESPONSE CODE: ${response.code()}
                    |Message: ${obj?.title}
                    |$DEBUG_REQUEST_DELIMITER""".trimMargin()
        // Every non-2xx status from login or sign-up becomes InvalidUserLoginData, whatever the
        // code. The parsed error object, possibly null, is passed along so callers can show its
        // details.
        tokenListener.onError(AuthenticationError.InvalidUserLoginData, obj)
        NimbusLogger.debug(
            TAG,
            errorMessage
        )
    }

    /**
     * The status code is checked before the body, so a non-2xx response is mapped by its code;
     * a 2xx response with a null body or a blank token yields GetAccessTokenFailed.
     */
    private fun parseRefreshAccessTokenResponse(
        response: Response<AuthTokenResponse>,
        refreshToken: String
    ): AuthCallResult {
        val body = response.body()
        NimbusLogger.debug(TAG, "onResponse: $body")
        return if (response.isSuccessful) {
            if (body != null && body.nimbusAccessToken.isNotBlank()) {
                AuthCallResult.Success(body)
            } else {
                NimbusLogger.debug(TAG, "Couldn't get JsonWebToken!")
                AuthCallResult.Error(AuthenticationError.GetAccessTokenFailed)
            }
        } else {
            // For a non-2xx response Retrofit leaves body() null, so the Message line logs null
            // here.
            val errorMessage = """NOT SUCCESSFUL!!!
                        |RESPONSE CODE: ${response.code()}
                        |Message: $body
                        |$DEBUG_REQUEST_DELIMITER""".trimMargin()
            NimbusLogger.debug(
                TAG,
                errorMessage
            )
            // Unlike login, a failed refresh is classified by its status code through
            // getAuthenticationError.
            AuthCallResult.Error(
                getAuthenticationError(
                    response.code()
                )
            )
        }
    }

    /**
     * For example, 401 maps to InvalidAccessToken, 404 maps to UserIdNotFound, and 500 maps to
     * HttpError(500).
     */
    private fun getAuthenticationError(responseCode: Int): AuthenticationError {
        return when (responseCode) {
            401 -> AuthenticationError.InvalidAccessToken
            404 -> AuthenticationError.UserIdNotFound
            else -> AuthenticationError.HttpError(responseCode)
        }
    }

    /**
     * The result type of the refresh path, letting the blocking variant return an outcome instead
     * of invoking a listener.
     */
    sealed class AuthCallResult {
        data class Success(val authTokenResponse: AuthTokenResponse) : AuthCallResult()
        data class Error(val error: AuthenticationError) : AuthCallResult()
    }

    companion object {
        private val TAG: String = NimbusAuthenticationClient::class.java.simpleName

        private const val ALGORITHM = "HmacSHA256"
        /**
         * Marks the end of each multi-line failure entry in the debug log.
         */
        private const val DEBUG_REQUEST_DELIMITER = "---------------------------------------"
        private val IS_ACCESS_KEY = "ACCESS_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)
    }
}
