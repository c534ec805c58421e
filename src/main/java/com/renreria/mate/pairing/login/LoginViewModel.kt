/*
 * Holds login state shared by the login fragments: a pending login or sign-up request, a
 * disclaimer flag and a stream of one-shot login events. A fragment records the request, launches
 * authentication, then passes the activity result to resolveAuthenticationResult, which emits
 * SUCCESS, SUCCESS_MIGRATION_NEEDED or ERROR. On success it decides whether the user still needs a
 * legacy profile migration, updates the migration preferences, starts cloud sync for the user and
 * logs an analytics event.
 */
package com.renreria.mate.pairing.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.connectivity.isSmartpadTransferAllowed
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.nimbus.authentication.NimbusAuthenticator

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    enum class LoginType {
        LOGIN, SIGN_UP, NONE
    }

    enum class LoginEvent {
        SUCCESS, SUCCESS_MIGRATION_NEEDED, ERROR
    }

    val disclaimerAccepted = MutableLiveData<Boolean>(false)

    private val _loginEvent = MutableLiveData<LiveDataEvent<LoginEvent>>()
    val loginEventLiveData: LiveData<LiveDataEvent<LoginEvent>> = _loginEvent

    private var cloudSyncScheduler: CloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(app)
    private val nimbusAuthenticator = NimbusAuthenticator
    private var firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(app)

    /**
     * Changed only through requestLogin, requestSignUp and clearRequestLogin; other code can only
     * read it.
     */
    var requestedLoginType: LoginType = LoginType.NONE
        private set

    fun requestLogin() {
        requestedLoginType = LoginType.LOGIN
    }

    fun requestSignUp() {
        requestedLoginType = LoginType.SIGN_UP
    }

    fun clearRequestLogin() {
        requestedLoginType = LoginType.NONE
    }

    private fun userHasLegacyProfile(): Boolean {
        return nimbusAuthenticator.hasLoggedUser && nimbusAuthenticator.hasLegacyUser()
    }

    /**
     * Results the authenticator does not recognize, and any with request code 0, are ignored. A
     * recognized result with no logged-in user emits ERROR.
     */
    fun resolveAuthenticationResult(requestCode: Int, resultCode: Int) {
        if (NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode)) {
            if (requestCode != 0) {
                if (nimbusAuthenticator.hasLoggedUser) {
                    onSuccessfulLogin()
                } else {
                    handleError()
                }
            }
        }
    }

    private fun onSuccessfulLogin() {
        // Refreshed on each successful login, before any event is emitted.
        SmartpadServiceState.serviceEnabled = isSmartpadTransferAllowed(getApplication())

        val inkspacePrefs = Preferences.getInkspaceAccountPreferences(getApplication())
        val userId = nimbusAuthenticator.userId

        // With a null user id nothing below runs and no event is emitted, so observers see neither
        // success nor error.
        userId?.let { userId ->
            nimbusAuthenticator.activateApplicationStream(MateConfiguration.appStream, null)
            val loginEvent: LoginEvent

            // Migration is needed only when a legacy profile exists and this user's migration is
            // not yet marked done. Otherwise both the app-wide and the per-user completion flags
            // are set.
            if (userHasLegacyProfile() && !inkspacePrefs.isUserNimbusMigrationCompleted(userId)) {
                loginEvent = LoginEvent.SUCCESS_MIGRATION_NEEDED
                // Only a progress type still NOT_SET is overwritten; any other value is kept.
                if (inkspacePrefs.nimbusMigrationProgressType == InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET) {
                    inkspacePrefs.nimbusMigrationProgressType = InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_LOGIN
                }
            } else {
                val appPrefs = Preferences.getAppPreferences(getApplication())
                appPrefs.isNimbusMigrationCompleted = true
                inkspacePrefs.setUserNimbusMigrationCompleted(userId)
                loginEvent = LoginEvent.SUCCESS
            }

            cloudSyncScheduler.onLogin(userId)
            firebaseAnalyticsUtils.makeSuccessfulLoginAnalyticsEvent("Library", "Email")
            // Emitted last, after the preferences and sync are updated, so observers react to the
            // final migration state.
            _loginEvent.value = LiveDataEvent(loginEvent)
        }
    }

    private fun handleError() {
        _loginEvent.value = LiveDataEvent(LoginEvent.ERROR)
    }
}
