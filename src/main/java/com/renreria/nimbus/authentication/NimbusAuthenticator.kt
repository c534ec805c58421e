package com.renreria.nimbus.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment

import com.renreria.nimbus.authentication.client.NimbusApplicationStreamClient
import com.renreria.nimbus.authentication.client.NimbusAuthenticationClient
import com.renreria.nimbus.authentication.client.NimbusAuthenticationClient.AuthCallResult
import com.renreria.nimbus.authentication.listeners.AppStreamActivationListener
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.models.user.Profile
import com.renreria.nimbus.authentication.preferences.LegacyProfilePreferences
import com.renreria.nimbus.authentication.preferences.ProfilePreferences
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.authentication.utils.NimbusAccessTokenProvider
import com.renreria.nimbus.authentication.utils.UserException
import com.renreria.nimbus.core.exceptions.NetworkException
import com.renreria.nimbus.core.exceptions.UndefinedErrorException
import com.renreria.nimbus.core.exceptions.WrongCredentialsException
import com.renreria.nimbus.core.utils.NimbusLogger

object NimbusAuthenticator {

    private val TAG = NimbusAuthenticator::class.java.simpleName
    private const val LOGIN_REQUEST_CODE = 65355
    const val LOGIN_RESULT_CANCELED = 0
    private const val LOGIN_RESULT_SUCCESS = 65356

    private val networkClient = NimbusAuthenticationClient()

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private lateinit var legacyProfilePreferences: LegacyProfilePreferences

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private lateinit var profilePreferences: ProfilePreferences

    /**
     * @return a user that has a successful login within the application.
     *
     * **Note:** The user will have access to their [Profile] information and other required tokens for
     * interacting with Nimbus.
     *
     * Can also be `null`.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    private var nimbusUser: NimbusUser? = null

    /**
     * @return the current nimbus authentication token for the logged user.
     *
     * Can be `null`.
     */
    val nimbusAuthenticationToken: String?
        get() = profilePreferences.nimbusAccessToken

    /**
     * @return the current legacy (gazelle) authentication token for the logged user.
     *
     * Can be `null`.
     */
    @Deprecated("Gazelle backend is deprecated")
    val legacyAccessToken: String?
        get() = legacyProfilePreferences.legacyAccessToken

    /**
     * @return the current beijing authentication token for the logged user.
     *
     * Can be `null`.
     */
    @Deprecated("Gazelle backend is deprecated")
    val beijingAuthenticationToken: String?
        get() = legacyProfilePreferences.beijingToken

    /**
     * @return the current beijing legacy id for the logged user.
     */
    val beijingId: Int
        get() = legacyProfilePreferences.beijingId

    /**
     * @return the current user profile.
     *
     * Can be `null`.
     */
    val profile: Profile?
        get() = nimbusUser?.profile

    /**
     * @return the current user id.
     *
     */
    val userId : String?
        get() = nimbusUser?.userId

    /**
     * @return `true` if a user is already logged in the application.
     */
    val hasLoggedUser: Boolean
        get() = nimbusUser != null

    /**
     * This method should be called as soon as possible within the app launch so the [NimbusAuthenticator] can store context related data.
     */
    fun init(appContext: Context) {
        legacyProfilePreferences = LegacyProfilePreferences.getInstance(appContext)
        profilePreferences = ProfilePreferences.getInstance(appContext)

        // Restores the logged user from a stored token. If no token is stored, nimbusUser is left
        // as it was, not reset to null.
        val nimbusAccessToken = profilePreferences.nimbusAccessToken
        if(nimbusAccessToken != null) {
            nimbusUser = NimbusUser(nimbusAccessToken)
        }
    }

    /**
     * Starts the [LoginActivity] for a result with [LOGIN_REQUEST_CODE].
     */
    @Deprecated("Calling startActivityForResult from an Activity is deprecated", ReplaceWith("Fragment.login"))
    @JvmOverloads
    @Throws(IllegalStateException::class)
    fun login(activity: Activity, isSignUp: Boolean = false, hideCloseButton: Boolean = false) {
        throwIfNotInitialized()

        NimbusLogger.debug(TAG, "login started from an activity")
        activity.startActivityForResult(createLoginIntent(activity, isSignUp, hideCloseButton), LOGIN_REQUEST_CODE)
    }

    /**
     * Starts the [LoginActivity] for a result with [LOGIN_REQUEST_CODE].
     */
    @Deprecated("Calling startActivityForResult from an Activity is deprecated", ReplaceWith("Fragment.login"))
    @JvmOverloads
    @Throws(IllegalStateException::class)
    fun login(activity: Activity, presetEmail: String, presetEmailFixed: Boolean = true, hideCloseButton: Boolean = true) {
        throwIfNotInitialized()

        NimbusLogger.debug(TAG, "login started from an activity")
        activity.startActivityForResult(createLoginIntent(activity, presetEmail = presetEmail, presetEmailFixed = presetEmailFixed, hideCloseButton = hideCloseButton), LOGIN_REQUEST_CODE)
    }

    /**
     * Starts the [LoginActivity] for a result with [LOGIN_REQUEST_CODE].
     */
    @JvmOverloads
    @Throws(IllegalStateException::class)
    fun login(fragment: Fragment, presetEmail: String, presetEmailFixed: Boolean = true, hideCloseButton: Boolean = true) {
        throwIfNotInitialized()

        // requireContext throws IllegalStateException if the fragment is not attached to a
        // context.
        fragment.startActivityForResult(createLoginIntent(fragment.requireContext(), presetEmail = presetEmail, presetEmailFixed = presetEmailFixed, hideCloseButton = hideCloseButton), LOGIN_REQUEST_CODE)
    }

    /**
     * Starts the [LoginActivity] for a result with [LOGIN_REQUEST_CODE].
     */
    @JvmOverloads
    @Throws(IllegalStateException::class)
    fun login(fragment: Fragment, isSignUp: Boolean = false, hideCloseButton: Boolean = false) {
        throwIfNotInitialized()

        fragment.startActivityForResult(createLoginIntent(fragment.requireContext(), isSignUp, hideCloseButton), LOGIN_REQUEST_CODE)
    }

    /**
     * Removes any stored [NimbusUser] data from the system.
     *
     * [userListener] is notified once the data has been removed.
     */
    fun logout(userListener: AuthenticationListener<Boolean>) {
        throwIfNotInitialized()

        // Only profilePreferences is cleared; legacy data stays. nimbusUser is reset before the
        // listener runs, so hasLoggedUser already reports false inside onSuccess.
        profilePreferences.clear()
        nimbusUser = null
        userListener.onSuccess(true)
    }

    /**
     * Get the new refresh token async via:
     *
     * @see AuthenticationListener.onSuccess
     */
    fun refreshAccessTokenAsync(listener: AuthenticationListener<AuthTokenResponse>) {
        throwIfNotInitialized()

        val refreshToken = profilePreferences.refreshToken
        // With no stored refresh token, no request is made and the listener is never called.
        if(refreshToken != null) {
            networkClient.refreshAccessToken(refreshToken, createLoginListener(listener))
        }
    }

    /**
     * @return `true` when the current login has a session expired, `false` otherwise
     */
    fun isSessionExpired(): Boolean {
        throwIfNotInitialized()

        // With no user, the session counts as expired.
        val isTokenExpired = nimbusUser?.hasLoginSessionExpired()
        return isTokenExpired ?: true
    }

    /**
     * @return the current authentication token.
     */
    private fun getAccessToken(): String {
        // Returns an empty string rather than null when no token is stored.
        return nimbusAuthenticationToken ?: ""
    }

    fun getNimbusAccessTokenProvider(): NimbusAccessTokenProvider {
        throwIfNotInitialized()

        // Both lambdas read state when they are invoked, not when the provider is created, so
        // later logins and refreshes are picked up. The refresh lambda blocks on a network call
        // and must run off the main thread.
        return NimbusAccessTokenProvider(accessToken = { getAccessToken() } ,  refreshAccessToken = { refreshAccessTokenSynchronous() })
    }

    /**
     * @return `true` if there is a user logged in the legacy (aka gazelle) authentication system.
     */
    @Deprecated("Gazelle backend is deprecated")
    fun hasLegacyUser(): Boolean {
        throwIfNotInitialized()
        return legacyProfilePreferences.legacyAccessToken != null
    }

    /**
     * @return the current legacy (gazelle) email that is used within a beijing login.
     */
    @Deprecated("Gazelle backend is deprecated", ReplaceWith("user?.userEmail"))
    val legacyEmail: String? get() {
        // A malformed legacy token is logged and yields null instead of propagating UserException.
        return try {
            legacyAccessToken?.let { LegacyUser(it) }?.userEmail
        } catch (e: UserException) {
            NimbusLogger.error(TAG, "Invalid legacy access token data!", e)
            null
        }
    }

    /**
     * @return the current userId that is used within a beijing login.
     */
    @Deprecated("Gazelle backend is deprecated", ReplaceWith("user?.userId"))
    val legacyUserId: String? get() {
        return try {
            legacyAccessToken?.let { LegacyUser(it) }?.userId
        } catch (e: UserException) {
            NimbusLogger.error(TAG, "Invalid legacy access token data!", e)
            null
        }
    }

    /**
     * activate the application stream associated with the [appStream]
     */
    @Deprecated("'appStream' is deprecated")
    fun activateApplicationStream(appStream: String, listener: AppStreamActivationListener?) {
        throwIfNotInitialized()
        appStreamClient.activateStreamRequest(appStream, listener)
    }

    /**
     * A cancelled login, result code 0 (same value as Activity.RESULT_CANCELED), also counts as an
     * authentication result. Any other result code for this request code returns false.
     */
    fun isAuthenticationResult(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == LOGIN_REQUEST_CODE && (resultCode == LOGIN_RESULT_SUCCESS || resultCode == LOGIN_RESULT_CANCELED)
    }

    internal fun requestLogin(request: LoginRequest, loginListener: AuthenticationListener<AuthTokenResponse>) {
        networkClient.login(request, createLoginListener(loginListener))
    }

    internal fun requestSignUp(request: SignUpRequest, loginListener: AuthenticationListener<AuthTokenResponse>) {
        networkClient.signUp(request, createLoginListener(loginListener))
    }

    internal fun checkEmailAvailability(email: String, listener: AuthenticationListener<Boolean>) {
        networkClient.checkEmailAvailability(email, listener)
    }

    internal fun getCountries(listener: AuthenticationListener<CountriesResponse>) {
        networkClient.getCountries(listener)
    }

    /**
     * Synchronously refreshes the access token and returns the new one.
     */
    @WorkerThread
    internal fun refreshAccessTokenSynchronous(): String {
        val refreshToken = profilePreferences.refreshToken
        // A missing refresh token is sent as an empty string rather than skipped, so the call
        // always reaches the network client. On success, both tokens are stored before nimbusUser
        // is replaced, so later reads of nimbusAuthenticationToken return the new value.
        when (val authCallResult = networkClient.refreshAccessTokenSynchronous(refreshToken ?: "")) {
            is AuthCallResult.Success -> {
                val authTokenResponse = authCallResult.authTokenResponse
                // Both tokens are written before the returned access token is used, so a failure
                // after this point still leaves the new pair stored.
                profilePreferences.updateUserInfo(authTokenResponse.nimbusAccessToken, authTokenResponse.refreshToken)
                nimbusUser = NimbusUser(authTokenResponse.nimbusAccessToken)
                return authTokenResponse.nimbusAccessToken
            }
            is AuthCallResult.Error -> {
                // Each failure becomes an exception for the caller. A connection failure becomes
                // NetworkException, an HTTP failure becomes UndefinedErrorException carrying its
                // status code, and every other error becomes WrongCredentialsException.
                when (authCallResult.error) {
                    AuthenticationError.EstablishingConnection -> throw NetworkException("Refresh token timeout")
                    is AuthenticationError.HttpError -> throw UndefinedErrorException("Refresh token request failed with HTTP code " +  authCallResult.error.code)
                    else -> throw WrongCredentialsException("Refresh access token failed! Cause: " + authCallResult.error)
                }
            }
        }
    }

    /**
     * Wraps the caller's listener. Tokens are persisted and nimbusUser is rebuilt before the
     * caller's onSuccess runs, so the caller already sees the new login state. Errors are passed
     * through unchanged and leave stored data untouched.
     */
    private fun createLoginListener(loginListener: AuthenticationListener<AuthTokenResponse>): AuthenticationListener<AuthTokenResponse> = object: AuthenticationListener<AuthTokenResponse> {
        override fun onSuccess(result: AuthTokenResponse) {
            profilePreferences.updateUserInfo(result.nimbusAccessToken, result.refreshToken)
            legacyProfilePreferences.updateDiffSyncToken(result.diffSyncAccessToken)

            // Beijing credentials are stored only when both the token and the id are present. If
            // either is null, the previously stored pair is kept.
            result.beijingToken?.let { beijingToken ->
                result.beijingId?.let { beijingId ->
                    legacyProfilePreferences.updateBeijingCredentials(beijingId, beijingToken)
                }
            }

            // The user is rebuilt from the new access token only after preferences are updated.
            nimbusUser = NimbusUser(result.nimbusAccessToken)
            loginListener.onSuccess(result)
        }
        override fun onError(error: AuthenticationError, authErrorResponse: AuthErrorResponse?) {
            loginListener.onError(error, authErrorResponse)
        }
    }

    /**
     * Created on first use. getNimbusAccessTokenProvider throws if init has not run, so the first
     * access must come after init.
     */
    private val appStreamClient by lazy {
        NimbusApplicationStreamClient(getNimbusAccessTokenProvider())
    }

    private fun createLoginIntent(context: Context, isSignUp: Boolean = false, hideCloseButton: Boolean = false, presetEmail: String? = null, presetEmailFixed: Boolean = false): Intent {
        return Intent(context, LoginActivity::class.java).also {
            it.putExtra("isSignUpFlow", isSignUp)
            it.putExtra("closeButtonHidden", hideCloseButton)
            it.putExtra("presetEmail", presetEmail)
            it.putExtra("presetEmailFixed", presetEmailFixed)
        }
    }

    /**
     * Only profilePreferences is checked. init assigns legacyProfilePreferences first, so once
     * this one is set, both are.
     */
    private fun throwIfNotInitialized() {
        if (!this::profilePreferences.isInitialized) {
            throw IllegalStateException("You should call 'NimbusAuthenticator.init()' first")
        }
    }
}
