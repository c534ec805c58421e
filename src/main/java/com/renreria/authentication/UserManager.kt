package com.renreria.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.renreria.authentication.client.UserNetworkClient
import com.renreria.authentication.config.UserConfiguration
import com.renreria.authentication.listeners.AccessTokenListener
import com.renreria.authentication.listeners.BuildUserListener
import com.renreria.authentication.listeners.CountriesListener
import com.renreria.authentication.listeners.EmailAvailabilityListener
import com.renreria.authentication.listeners.LoginListener
import com.renreria.authentication.listeners.RegisterAssetListener
import com.renreria.authentication.listeners.SessionGeneratedListener
import com.renreria.authentication.listeners.UserAuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.authentication.models.Asset
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.responses.RefreshAccessTokenResponse
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.authentication.models.RenreriaUser
import com.renreria.authentication.prefs.UserPreferences
import com.renreria.authentication.utils.AuthLogger

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import org.json.JSONObject

val TAG = UserManager::class.java.simpleName

/**
 * This class contains the methods for all the  requests  to authenticate the user
 */
object UserManager: DefaultLifecycleObserver {

    /**
     * Request codes from a FragmentActivity must fit in the lower 16 bits; 65355 is below 65536.
     */
    private const val REQUEST_CODE_LOGIN = 65355
    private const val RESULT_CODE_LOGIN_COMPLETE = 65356

    private lateinit var userPrefs: UserPreferences
    internal lateinit var forgotPassUrl: String
        private set

    private var renreriaUser: RenreriaUser? = null
    private lateinit var networkClient: UserNetworkClient
    private lateinit var externalAuthenticationListeners: MutableList<UserAuthenticationListener>

    /**
     * Thread creator
     */
    private lateinit var executorService: ScheduledExecutorService

    /**
     * Defines the available errors
     * @property ESTABLISHING_CONNECTION Generic no internet connection error
     * @property GETTING_ACCESS_TOKEN Error when for some reason we couldn't get the access token
     * @property BUILDING_USER Can't build user from access token
     * @property USER_BUILDING_CANCELED Error response when the user cancels the building
     * @property USER_ID_NOT_FOUND Error response when there is no user id
     * @property INVALID_USER_LOGIN_DATA Error - invalid email or password
     * @property INVALID_ACCESS_TOKEN Error response when we have the invalid access token
     * @property GENERATING_SESSION_ID When the error is for generating the session id
     */
    enum class Error {
        ESTABLISHING_CONNECTION, GETTING_ACCESS_TOKEN, BUILDING_USER, USER_BUILDING_CANCELED, USER_ID_NOT_FOUND,
        INVALID_USER_LOGIN_DATA, INVALID_ACCESS_TOKEN, GENERATING_SESSION_ID
    }

    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Checks whether we have any active network connection.
     *
     * @return `true` if we have active network, `false` otherwise
     */
    internal val isActiveNetworkAvailable: Boolean
        get() {
            // This is null when there is no default network.
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    /**
     * Initialize the UserManager with application context
     */
    fun init(appContext: Context, userConfiguration: UserConfiguration) {
        AuthLogger.debug(TAG, "UserManager initialized!!!")
        val lifecycleOwner = ProcessLifecycleOwner.get()
        // addObserver on the process lifecycle must be called on the main thread, so init() has to
        // run there.
        lifecycleOwner.lifecycle.addObserver(this)
        networkClient = UserNetworkClient(userConfiguration)
        // A single thread runs queued refresh tasks one at a time, in order.
        executorService = Executors.newSingleThreadScheduledExecutor()
        userPrefs = UserPreferences.getInstance(appContext)
        // Listeners can be added or notified from network callback threads, so the list is
        // synchronized.
        externalAuthenticationListeners = Collections.synchronizedList(ArrayList())
        connectivityManager = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        forgotPassUrl = userConfiguration.baseUrl + "/auth"
    }

    /**
     * Starts the [LoginActivity] activity for result.<br></br>
     * In the `onActivityResult()` of the parent activity you need to call [resolveAuthenticationResult]
     * to resolve the result.
     *
     * @param activity [Activity] caller activity
     */
    @Throws(IllegalStateException::class)
    @JvmOverloads
    fun login(activity: Activity, isSignUp: Boolean = false) {
        // Only the login entry points check for init(). Other members that touch these lateinit
        // fields first throw UninitializedPropertyAccessException.
        throwIfNotInitialized()
        AuthLogger.debug(TAG, "login started from an activity")
        activity.startActivityForResult(createLoginIntent(activity, isSignUp), REQUEST_CODE_LOGIN)
    }

    /**
     * Starts the [LoginActivity] activity for result. <br></br>
     * In the `onActivityResult()` of the parent `Fragment` you need to call [resolveAuthenticationResult]
     * to resolve the result.
     *
     * @param fragment Fragment
     */
    @Throws(IllegalStateException::class)
    @JvmOverloads
    fun login(fragment: Fragment, isSignUp: Boolean = false) {
        throwIfNotInitialized()
        AuthLogger.debug(TAG, "login started from a fragment")
        // requireContext() throws if the fragment is not attached.
        fragment.startActivityForResult(createLoginIntent(fragment.requireContext(), isSignUp), REQUEST_CODE_LOGIN)
    }

    /**
     * Resolve the authentication result. In order for [login] to work,
     * you need to call this from [Activity.onActivityResult]
     * or [Fragment.onActivityResult]
     *
     * @param requestCode    LoginActivity request code
     * @param resultCode     LoginActivity result code
     * @param userListener [UserAuthenticationListener] listener
     */
    fun resolveAuthenticationResult(requestCode: Int, resultCode: Int, userListener: UserAuthenticationListener) {
        // Only a completed login is resolved. Any other request or result code (back press,
        // another screen's result) is ignored, and neither listener is called.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_CODE_LOGIN_COMPLETE) {
            if (hasActiveUser()) {
                // hasActiveUser() has just loaded the user if needed, so renreriaUser is non-null
                // here.
                userListener.onUserBuild(renreriaUser!!)
                notifyExternalAuthListenersLogin(renreriaUser!!)
            } else {
                userListener.onError(Error.USER_BUILDING_CANCELED)
                notifyExternalAuthListenersError(Error.USER_BUILDING_CANCELED)
            }
        }
    }

    /**
     * Logout the user
     */
    fun logout(userListener: UserAuthenticationListener) {
        AuthLogger.debug(TAG, "logout() called")
        // Stored data is cleared before the reference is dropped, so a later initUser() cannot
        // rebuild the user from the stored token.
        userPrefs.clear()
        renreriaUser = null // kill the reference
        userListener.onUserLogout()
        notifyExternalAuthListenersLogout()
    }

    /**
     * Refresh the access token from the server
     *
     * @param userOperationListener [BuildUserListener] listener
     */
    fun refreshAccessToken(userOperationListener: BuildUserListener?) {
        // This returns at once. The listener is called later from the refresh callbacks, not on
        // the calling thread.
        executorService.execute(refreshTokenTask(userOperationListener))
    }

    /**
     * Checks if we should refresh the token.
     *
     * @param offset the offset in milliseconds
     * @return `true` if we need to refresh the token, `false` otherwise
     */
    @JvmOverloads
    fun shouldRefreshToken(offset: Long = 0): Boolean {
        initUser()
        // The token counts as due when it expires within offset ms. For example, with an expiry 30
        // s from now and an offset of 60000, this returns true. With no user, it returns false.
        return renreriaUser?.let { it.refreshExpirationDate < System.currentTimeMillis() + offset } == true
    }

    /**
     * Checks if the session is expired
     *
     * @return `true` if it is expired, `false` otherwise
     */
    val isSessionExpired: Boolean
        get() {
            initUser()
            // Having no user counts as expired, so callers never treat a missing login as a live
            // session.
            return renreriaUser?.hasLoginSessionExpired() ?: true
        }

    /**
     * Check if the user is active
     *
     * @return `true` if the user is active, `false` otherwise
     */
    fun hasActiveUser(): Boolean {
        initUser()
        return renreriaUser != null && !isSessionExpired
    }

    /**
     * Get the user
     *
     * @return RenreriaUser
     */
    val activeUser: RenreriaUser?
        get() {
            initUser()
            return renreriaUser
        }

    /**
     * Register [UserAuthenticationListener]
     * @param listener [UserAuthenticationListener]
     */
    fun registerAuthenticationListener(listener: UserAuthenticationListener?) {
        listener?.let {
            // Duplicates are skipped, so each listener is notified once per event. A null listener
            // is ignored.
            if (!externalAuthenticationListeners.contains(it)) externalAuthenticationListeners.add(listener)
        }
    }

    /**
     * UnRegister [UserAuthenticationListener]
     * @param listener [UserAuthenticationListener]
     */
    fun unRegisterAuthenticationListener(listener: UserAuthenticationListener?) {
        listener?.let {
            // Removing a listener that was never registered does nothing.
            externalAuthenticationListeners.remove(listener)
        }
    }

    /**
     * Clear the external authentication listeners
     */
    fun clearExternalAuthenticationListeners() {
        externalAuthenticationListeners.clear()
    }

    /**
     * Register an asset
     *
     * @param asset to be registered
     * @param userListener  [BuildUserListener]
     */
    fun registerAsset(asset: Asset, userListener: BuildUserListener) {
        // cache all information
        val assetAsJson = asset.asJson()

        // get registration session
        networkClient.getSessionIdentifier(object : SessionGeneratedListener {
            // on success we will have the session to register the asset
            override fun onSessionReceived(sessionId: String) {
                onAssetSessionReceived(sessionId, assetAsJson!!, userListener)
            }

            override fun onError(error: Error) {
                userListener.onError(error)
            }
        })
    }

    /**
     * Login with username and password
     *
     * @param request LoginRequest
     * @param loginListener [LoginListener] login listener
     */
    internal fun requestLogin(request: LoginRequest,
                     loginListener: LoginListener) {
        networkClient.login(request,createLoginListener(loginListener))
    }

    /**
     * Sign up with email and password
     *
     * @param request SignUpRequest
     * @param loginListener [LoginListener] login listener
     */
    internal fun requestSignUp(request: SignUpRequest,
                      loginListener: LoginListener) {
        networkClient.signUp(request,createLoginListener(loginListener))
    }

    /**
     * Checks if the provided email is already used in the system
     *
     * @param email the email to be checked
     * @param listener [EmailAvailabilityListener]
     */
    internal fun checkEmailAvailability(email: String, listener: EmailAvailabilityListener) {
        networkClient.checkEmailAvailability(email, listener)
    }

    /**
     * Get the list of countries
     *
     * @param listener [CountriesListener]
     */
    internal fun getCountries(listener: CountriesListener) {
        networkClient.getCountries(listener)
    }

    /**
     * Returns response object (with error handling) for refreshing access token in synchronous manner
     */
    internal fun refreshAccessTokenSynchronous(): RefreshAccessTokenResponse {
       // This reads the in-memory user without loading it from preferences. It passes null when no
       // user is held.
       return networkClient.refreshAccessTokenSynchronous(renreriaUser?.jsonWebToken)
    }

    private fun createLoginListener(loginListener: LoginListener) : LoginListener{
        return object : LoginListener {
            override fun onSuccess(token: String) {
                // The user is built and stored before the caller's onSuccess runs, so activeUser
                // already holds the new user inside that callback. Only the external listeners
                // hear about the build result.
                buildRenreriaUser(token, null)
                loginListener.onSuccess(token)
            }

            override fun onError(error: Error,errorResponse : AuthErrorResponse?) {
                loginListener.onError(error,errorResponse)
            }
        }
    }

    private fun throwIfNotInitialized() {
        if (!::networkClient.isInitialized)
            throw IllegalStateException("You should call 'UserManager.init()' first")
    }

    private fun initUser() {
        // The cached user wins, so the stored token is parsed only while no user is held.
        if (renreriaUser != null) return
        // With no stored token, or one that RenreriaUser rejects, the user stays null, and the next
        // call tries again.
        userPrefs.getJsonWebToken()?.let { token ->
            try {
                renreriaUser = RenreriaUser(token, userPrefs)
                userPrefs.updateUserInfo(renreriaUser!!)
                // Any refresh is queued on the executor, so the returned user may still carry the
                // old token.
                refreshIfExpired()
            } catch (ex: RenreriaUser.UserException) {
                ex.printStackTrace()
            }
        }
    }

    internal fun buildRenreriaUser(responseAsStr: String, userListener: BuildUserListener?) {
        AuthLogger.debug(TAG,"buildRenreriaUser() called!")

        // create the user and store it
        try {
            // If the constructor throws, the assignment never happens, and any previous user stays
            // in place.
            renreriaUser = RenreriaUser(responseAsStr, userPrefs)
            userPrefs.updateUserInfo(renreriaUser!!)
            AuthLogger.debug(TAG,"user created: $renreriaUser")
        } catch (ex: RenreriaUser.UserException) {
            AuthLogger.debug(TAG,"exception during buildRenreriaUser: ")
            // Build failures are reported to both the caller's listener and the external
            // listeners. The method then returns without a login notification.
            userListener?.onError(Error.BUILDING_USER)
            notifyExternalAuthListenersError(Error.BUILDING_USER)
            return
        }

        // notify listener
        userListener?.onUserBuild(renreriaUser!!)
        notifyExternalAuthListenersLogin(renreriaUser!!)
    }

    internal fun onAssetSessionReceived(regAssetSession: String, assetAsJson: JSONObject, userListener: BuildUserListener) {
        // register the asset
        networkClient.registerAsset(assetAsJson, regAssetSession, object : RegisterAssetListener {
            override fun onAssetRegistered() {
                // on success we will have the refresh token
                refreshAccessTokenAsync(renreriaUser?.jsonWebToken, userListener)
            }

            override fun onError(error: Error) {
                userListener.onError(error)
            }
        })
    }

    /**
     * This captures the listener so that the queued task reports back to it.
     */
    private fun refreshTokenTask(userOperationListener: BuildUserListener? = null): Runnable {
        return Runnable {
            // Connectivity is checked when the task runs on the executor thread, not when it was
            // queued.
            if (isActiveNetworkAvailable) {
                refreshAccessTokenAsync(renreriaUser?.jsonWebToken, userOperationListener)
            } else {
                userOperationListener?.onError(Error.ESTABLISHING_CONNECTION)
            }
        }
    }

    internal fun refreshAccessTokenAsync(oldToken: String?, userOperationListener: BuildUserListener?) {
        AuthLogger.debug(TAG,"refreshAccessToken() called")
        networkClient.refreshAccessToken(oldToken, object : AccessTokenListener {
            override fun onError(error: Error) {
                AuthLogger.debug(TAG,"refreshAccessToken onError: $error")
                userOperationListener?.onError(error)
                // Errors reach both the caller's listener and every external listener.
                notifyExternalAuthListenersError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                AuthLogger.debug(TAG,"refreshAccessToken onSuccess: $userOperationListener")
                buildRenreriaUser(responseAsStr, userOperationListener)
                // This runs after buildRenreriaUser, so it uses the new user's token when the build
                // succeeded.
                networkClient.activateStreamRequest(renreriaUser?.jsonWebToken)
            }
        })
    }

    private fun refreshIfExpired() {
        // Having no user is treated as not expired, so no refresh is scheduled.
        if (renreriaUser?.hasUpdatedUserInfoExpired() == true) {
            refreshAccessToken(null)
        }
    }

    internal fun notifyExternalAuthListenersError(error: Error) {
        synchronized(externalAuthenticationListeners) {
            // Iterating a synchronizedList needs its lock. The toList() copy lets a listener
            // register or unregister from inside its callback without a
            // ConcurrentModificationException.
            externalAuthenticationListeners.toList().forEach {
                it.onError(error)
            }
        }
    }

    private fun notifyExternalAuthListenersLogin(renreriaUser: RenreriaUser) {
        synchronized(externalAuthenticationListeners) {
            externalAuthenticationListeners.toList().forEach {
                it.onUserBuild(renreriaUser)
            }
        }
    }

    private fun notifyExternalAuthListenersLogout() {
        synchronized(externalAuthenticationListeners) {
            externalAuthenticationListeners.toList().forEach {
                it.onUserLogout()
            }
        }
    }

    private fun createLoginIntent(context: Context, isSignUp: Boolean = false): Intent {
        return Intent(context, LoginActivity::class.java).also {
            it.putExtra("isSignUpFlow", isSignUp)
        }
    }

    /**
     * This observer is registered on the process lifecycle, so onResume fires when the app as a
     * whole returns to the foreground.
     */
    override fun onResume(owner: LifecycleOwner) {
        Log.d(TAG, "onEnterForeground refreshIfExpired()")
        refreshIfExpired()
    }
}
