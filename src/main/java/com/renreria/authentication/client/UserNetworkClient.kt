/*
 * Wraps two Retrofit services, one on the configured base URL and one on the legacy base URL, and
 * runs the authentication calls of the app through them: login, sign-up, session identifier,
 * access-token refresh, asset registration, stream activation, email availability and countries.
 * Each asynchronous method subscribes on the RxJava io scheduler and turns the HTTP reply into a
 * listener callback. Failures are reported as UserManager.Error codes, with transport failures
 * mostly mapped to ESTABLISHING_CONNECTION. Asset registration is signed with an HMAC built by
 * createSignature from the session id and a millisecond timestamp. Token refresh also has a
 * blocking variant that returns the raw outcome instead of calling a listener.
 */
package com.renreria.authentication.client

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renreria.authentication.UserManager
import com.renreria.authentication.config.UserConfiguration
import com.renreria.authentication.listeners.AccessTokenListener
import com.renreria.authentication.listeners.CountriesListener
import com.renreria.authentication.listeners.EmailAvailabilityListener
import com.renreria.authentication.listeners.LoginListener
import com.renreria.authentication.listeners.RegisterAssetListener
import com.renreria.authentication.listeners.SessionGeneratedListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.requests.EmailAvailabilityRequest
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.responses.RefreshAccessTokenResponse
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.authentication.utils.AuthLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Both Retrofit clients are built eagerly in the constructor, so the configured base URLs must
 * already be valid; Retrofit's baseUrl rejects unparseable URLs and paths that do not end in a
 * slash.
 */
class UserNetworkClient(userConfiguration: UserConfiguration) {
    companion object {
        /**
         * Log tag passed to every AuthLogger call; internal so other classes in the module can
         * share it.
         */
        internal val TAG = UserNetworkClient::class.java.simpleName
        /**
         * Joined to the token with a single space to form the Authorization header value.
         */
        private const val BEARER = "Bearer"
        /**
         * Used both to obtain the Mac and, through mac.algorithm, as the key algorithm, so the two
         * always match.
         */
        private const val ALGORITHM = "HmacSHA256"
        private const val DEBUG_REQUEST_DELIMITER = "---------------------------------------"
        /**
         * The raw bytes of this constant are the HMAC key used for every asset-registration
         * signature.
         */
        private val IS_ACCESS_KEY = "YOUR_IS_ACCESS_KEY".toByteArray()
    }

    private val renreriaIdBaseUrl = userConfiguration.baseUrl
    /**
     * Sent with every stream activation request.
     */
    private val appStream = userConfiguration.appStream
    /**
     * Main service: login, sign-up, token refresh, stream activation, email check and countries go
     * through it.
     */
    private val renreriaIdApi = buildRetrofitClient(renreriaIdBaseUrl, RenreriaIdApi::class.java)
    private val legacyBaseUrl = userConfiguration.legacyBaseUrl
    /**
     * Legacy service: only the session identifier and asset registration use it.
     */
    private val legacyRenreriaIdApi = buildRetrofitClient(legacyBaseUrl, LegacyRenreriaIdApi::class.java)

    /**
     * Retrofit hands non-2xx replies to the success lambda as a Response rather than an error, so
     * handleLoginSuccess sees them too; only I/O or parsing failures reach the second lambda.
     */
    fun login(request: LoginRequest, tokenListener: LoginListener) {
        renreriaIdApi.login(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> handleLoginSuccess(response, tokenListener) },
                        { tokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
                )
    }

    /**
     * Same reply handling as login, so a successful sign-up also ends in onSuccess with an access
     * token.
     */
    fun signUp(request: SignUpRequest, tokenListener: LoginListener) {
        renreriaIdApi.signUp(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> handleLoginSuccess(response, tokenListener) },
                        { tokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
                )
    }

    fun getSessionIdentifier(sessionListener: SessionGeneratedListener) {
        legacyRenreriaIdApi.getSessionIdentifier()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            val sessionId = response.body()
                            AuthLogger.debug(TAG, "onResponse: $sessionId")
                            AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                            // Retrofit leaves body() null for non-2xx replies, so those replies
                            // end up here as GENERATING_SESSION_ID along with empty or
                            // whitespace-only bodies.
                            if (sessionId.isNullOrBlank()) {
                                sessionListener.onError(UserManager.Error.GENERATING_SESSION_ID)
                            } else {
                                if (!response.isSuccessful) {
                                    AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                                        |RESPONSE CODE: ${response.code()}
                                        |Message: $sessionId
                                        |$DEBUG_REQUEST_DELIMITER""".trimMargin())
                                    sessionListener.onError(UserManager.Error.GENERATING_SESSION_ID)
                                } else {
                                    AuthLogger.debug(TAG, "onResponse: Session identifier received:$sessionId")
                                    // sessionId is smart-cast to non-null here because the blank
                                    // check above has already excluded null.
                                    sessionListener.onSessionReceived(sessionId)
                                }
                            }
                        },
                        { sessionListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
                )
    }

    /**
     * Sends the old token as a Bearer header and reports one of four outcomes on the main thread:
     * the new token, a code-specific error, GETTING_ACCESS_TOKEN, or ESTABLISHING_CONNECTION.
     */
    fun refreshAccessToken(oldAccessToken: String?, accessTokenListener: AccessTokenListener) {
        renreriaIdApi.refreshAccessToken("$BEARER $oldAccessToken")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {response ->
                            val newAccessToken = response.body()?.nimbusAccessToken
                            // Only whether a token arrived is logged, never its value.
                            AuthLogger.debug(TAG, "onResponse: token received: ${!newAccessToken.isNullOrBlank()}")

                            // The HTTP code is looked at first; a missing or blank token on a
                            // successful reply is reported as GETTING_ACCESS_TOKEN.
                            if (!response.isSuccessful) {
                                AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                                    |RESPONSE CODE: ${response.code()}
                                    |$DEBUG_REQUEST_DELIMITER""".trimMargin())
                                // The HTTP status alone selects the error; any error body is not
                                // read.
                                handleRefreshATResponseError(response.code(), accessTokenListener)
                            } else {
                                if (newAccessToken.isNullOrBlank()) {
                                    AuthLogger.debug(TAG, "Couldn't get JsonWebToken!")
                                    accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
                                } else {
                                    accessTokenListener.onSuccess(newAccessToken)
                                }
                            }
                        },
                        { accessTokenListener.onError(UserManager.Error.ESTABLISHING_CONNECTION) }
                )
    }

    /**
     * blockingGet waits on the calling thread with no scheduler switch, so this must not run on
     * the Android main thread. A network failure is thrown from blockingGet instead of being
     * returned, and the caller must judge the code and success flag itself.
     */
    fun refreshAccessTokenSynchronous(oldAccessToken: String?): RefreshAccessTokenResponse {
        AuthLogger.debug(TAG, "refreshAccessTokenSynchronous called")
        val response = renreriaIdApi.refreshAccessToken("$BEARER $oldAccessToken").blockingGet()
        val newAccessToken = response.body()?.nimbusAccessToken
        return RefreshAccessTokenResponse(
                newAccessToken,
                response.code(),
                response.isSuccessful
        )
    }

    /**
     * No observeOn is applied, so onAssetRegistered and onError run on an io thread, not the main
     * thread.
     */
    fun registerAsset(assetJson: JSONObject, loginSessionId: String, registerAssetListener: RegisterAssetListener) {
        AuthLogger.debug(TAG, "createAsset: before call body: $assetJson")
        // The same millisecond value is signed and sent as a header, so the server can rebuild the
        // signature base; for 1700000000000 the header is the string "1700000000000".
        val timeStamp = System.currentTimeMillis()
        val signature = createSignature(loginSessionId, timeStamp)

        // Arguments are the session id, the timestamp as a decimal string, the Base64 signature
        // and the asset JSON serialized as a string body.
        legacyRenreriaIdApi.registerAsset(loginSessionId, timeStamp.toString(), signature, assetJson.toString())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            val sessionId = response.body()
                            AuthLogger.debug(TAG, "onResponse:")
                            AuthLogger.debug(TAG, "headers:  ${response.headers()}")
                            AuthLogger.debug(TAG, "onResponse: response code:" + response.code())
                            if (!response.isSuccessful) {
                                AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                                    |RESPONSE CODE: ${response.code()}
                                    |Message: $sessionId
                                    |$DEBUG_REQUEST_DELIMITER""".trimMargin())

                                try {
                                    // toString(4) pretty-prints with four-space indentation and
                                    // can throw JSONException, hence the catch.
                                    AuthLogger.debug(TAG, assetJson.toString(4))
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)

                                handleRegAssetResponseError(response.code(), registerAssetListener)
                            } else {
                                // Only a 2xx status counts as success; the body is not inspected.
                                registerAssetListener.onAssetRegistered()
                            }
                        },
                        { error ->
                            try {
                                AuthLogger.debug(TAG, assetJson.toString(4))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                registerAssetListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                            }

                            AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                            // Transport failures are logged with the asset payload before being
                            // reported as ESTABLISHING_CONNECTION.
                            registerAssetListener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                        }
                )
    }

    /**
     * Fire-and-forget: there is no listener, and both outcomes are only logged on an io thread, so
     * callers get no signal of success or failure.
     */
    fun activateStreamRequest(accessToken: String?) {
        renreriaIdApi.sendActivateStreamRequest("$BEARER $accessToken", appStream)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            val sessionId = response.body()
                            AuthLogger.debug(TAG, "onResponse:")
                            AuthLogger.debug(TAG, "headers:  ${response.headers()}")
                            AuthLogger.debug(TAG, "onResponse: response code:" + response.code())
                            if (!response.isSuccessful) {
                                AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                                    |RESPONSE CODE: ${response.code()}
                                    |Message: $sessionId
                                    |$DEBUG_REQUEST_DELIMITER""".trimMargin())
                                AuthLogger.debug(TAG, DEBUG_REQUEST_DELIMITER)
                            }
                        },
                        { e ->
                            AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                                |Error: ${e.printStackTrace()}
                                |$DEBUG_REQUEST_DELIMITER""".trimMargin())
                        }
                )

    }

    /**
     * A non-2xx status and a transport failure both surface as ESTABLISHING_CONNECTION, so callers
     * cannot tell them apart.
     */
    fun checkEmailAvailability(email: String, listener: EmailAvailabilityListener) {
        renreriaIdApi.checkEmailAvailability(EmailAvailabilityRequest(email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            if (!response.isSuccessful) {
                                AuthLogger.debug(TAG, "Email Availability Server Error: ${response.code()}")
                                listener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                            } else {
                                // A missing body or a null isAvailable counts as unavailable; for
                                // example, a 200 reply with an empty JSON object yields
                                // onSuccess(false).
                                val emailAvailable = response.body()?.isAvailable ?: false
                                AuthLogger.debug(TAG, "Email Available: $emailAvailable")
                                listener.onSuccess(emailAvailable)
                            }
                        },
                        {
                            AuthLogger.debug(TAG, "Email Availability Connection Error")
                            listener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                        }
                )
    }

    fun getCountries(listener: CountriesListener) {
        renreriaIdApi.getCountries()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            val countries = response.body()
                            // Success needs both a 2xx status and a parsed body; a 200 reply with
                            // no body is treated as a server error.
                            if (response.isSuccessful && countries != null) {
                                AuthLogger.debug(TAG, "Countries fetched: $countries")
                                listener.onSuccess(countries)
                            } else {
                                AuthLogger.debug(TAG, "Countries Server Error")
                                listener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                            }
                        },
                        {
                            AuthLogger.debug(TAG, "Countries Connection Error")
                            listener.onError(UserManager.Error.ESTABLISHING_CONNECTION)
                        }
                )
    }


    // HMAC-SHA256 over the sorted "sid" and "timestamp" parameters, Base64 encoded without line wrapping
    private fun createSignature(sessionId: String, timeStamp: Long): String {
        AuthLogger.debug(TAG, "createSignature() called!")
        // "sid=..." sorts before "timestamp=..." because 's' < 't', so the order is always sid
        // then timestamp. For sid=abc and timeStamp=1234567890123 the base is
        // "sid=abc&timestamp=1234567890123".
        val list = listOf( "sid=$sessionId", "timestamp=$timeStamp")
        val signatureBase = list.sorted().joinToString("&")

        AuthLogger.debug(TAG, "signatureBase: $signatureBase")

        // A fresh Mac per call means no MAC state is shared between concurrent registerAsset
        // calls.
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(IS_ACCESS_KEY, mac.algorithm))

        // toByteArray encodes as UTF-8; HmacSHA256 always yields 32 bytes.
        val signedKey = mac.doFinal(signatureBase.toByteArray())

        // 32 bytes encode to 44 Base64 characters ending in one '='; NO_WRAP keeps them on one
        // line so the value fits in a header.
        val signatureString = Base64.encodeToString(signedKey, Base64.NO_WRAP)
        AuthLogger.debug(TAG, signatureString)
        return signatureString
    }

    private fun handleRegAssetResponseError(code: Int, registerAssetListener: RegisterAssetListener) {
        AuthLogger.debug(TAG, "handleRegAssetResponseError: code = $code, $registerAssetListener")
    }

    /**
     * Despite its name, this handles every HTTP reply. Status is checked before the token, so a
     * non-2xx reply goes to handleLoginFailure even when it carries a token, and a 2xx reply with
     * a null or blank token becomes GETTING_ACCESS_TOKEN.
     */
    private fun handleLoginSuccess(resp: Response<AuthTokenResponse>, tokenListener: LoginListener) {
        val response = resp.body()
        val accessToken = response?.nimbusAccessToken
        AuthLogger.debug(TAG, "onResponse: token received: ${!accessToken.isNullOrBlank()}")
        if (!resp.isSuccessful) {
            handleLoginFailure(resp, tokenListener)
        } else {
            if (accessToken.isNullOrBlank()) {
                AuthLogger.debug(TAG, "Couldn't get Access Token!")
                tokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
            } else {
                tokenListener.onSuccess(accessToken)
            }
        }
    }

    private fun handleLoginFailure(response: Response<AuthTokenResponse>, tokenListener: LoginListener) {
        // An OkHttp error body can be read only once, so its text is captured here and reused for
        // parsing.
        val errorString = response.errorBody()?.string()
        var errorResponse: AuthErrorResponse?
        try {
            // Gson returns null for a null input string, and malformed JSON is caught below, so
            // errorResponse is either a parsed object or null.
            errorResponse = Gson().fromJson(errorString, AuthErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            errorResponse = null
        }
        // Every non-2xx status, including 5xx, is reported as INVALID_USER_LOGIN_DATA; the parsed
        // error, possibly null, goes along for detail. The listener is called before the log line
        // is written.
        tokenListener.onError(UserManager.Error.INVALID_USER_LOGIN_DATA, errorResponse)
        AuthLogger.debug(TAG, """NOT SUCCESSFUL!!!
                    |RESPONSE CODE: ${response.code()}
                    |Message: ${errorResponse?.title}
                    |$DEBUG_REQUEST_DELIMITER""".trimMargin())
    }

    private fun handleRefreshATResponseError(responseCode: Int, accessTokenListener: AccessTokenListener) {
        // For example, 401 gives INVALID_ACCESS_TOKEN, 404 gives USER_ID_NOT_FOUND, and 500 or 403
        // fall through to GETTING_ACCESS_TOKEN.
        when(responseCode) {
            401 -> accessTokenListener.onError(UserManager.Error.INVALID_ACCESS_TOKEN)
            404 -> accessTokenListener.onError(UserManager.Error.USER_ID_NOT_FOUND)
            else -> accessTokenListener.onError(UserManager.Error.GETTING_ACCESS_TOKEN)
        }
    }

    /**
     * Retrofit tries converters in the order they are added. The scalars converter comes first so
     * String and primitive bodies are read as plain text. Gson is added last because it accepts
     * any type and would otherwise claim those bodies. The RxJava2 adapter lets service methods
     * return Rx types such as those subscribed to above.
     */
    private fun <T> buildRetrofitClient(baseUrl: String, service: Class<T>): T {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service)
    }
}
