/*
 * Handles login for the library screen: it ignores repeated login taps, handles the authentication
 * result and finishes a successful login. After login it either requests the migration screen
 * through migrationScreenRequestLiveData or marks migration as done, then starts cloud sync and
 * notifies the subscribed listener. subscribeForLogin() must be called before a result arrives, or
 * the outcome is reported to nobody. It also shows the login dialog fragment and a session-expired
 * dialog, keeping at most one of the latter on screen through currentDialog.
 */
package com.renreria.mate.controller

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renreria.mate.R
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.connectivity.isSmartpadTransferAllowed
import com.renreria.mate.dialog.LibraryDialogFragment
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * Minimum gap, in milliseconds, between two accepted login taps.
 */
private const val LOGIN_CLICK_ALLOWED_TIME_SPAN = 2000L

class LoginController(private val context: Context, private val fragmentManager: FragmentManager) {

    private val nimbusAuthenticator = NimbusAuthenticator
    private var lastLoginClickTime: Long = 0
    private var currentDialog: CustomDialog? = null
    private var cloudSyncScheduler: CloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(context)
    private var firebaseAnalyticsUtils: FirebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context)
    private var loginRemoteOperationListener: AppRemoteOperationListener? = null

    private val migrationScreenRequestEvent = MutableLiveData<LiveDataEvent<Boolean>>()
    val migrationScreenRequestLiveData: LiveData<LiveDataEvent<Boolean>> = migrationScreenRequestEvent

    val isUserLoggedIn: Boolean
        get() = nimbusAuthenticator.hasLoggedUser

    /**
     * Taps at 10000 and 11500 ms run the operation only once, because the gap is 1500 ms; a third
     * tap at 12100 ms runs, because the gap from the last accepted tap is 2100 ms. Ignored taps do
     * not move the window.
     */
    fun checkIsLoginAllowed(loginOperation: () -> Unit) {
        if (SystemClock.elapsedRealtime() - lastLoginClickTime < LOGIN_CLICK_ALLOWED_TIME_SPAN) {
            return
        }
        lastLoginClickTime = SystemClock.elapsedRealtime()
        loginOperation.invoke()
    }

    /**
     * Results that are not authentication results and cancelled results are ignored. Any other
     * result with no logged user reports failure to the listener.
     */
    fun resolveAuthenticationResult(requestCode: Int, resultCode: Int) {
        if (NimbusAuthenticator.isAuthenticationResult(requestCode, resultCode)) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (nimbusAuthenticator.hasLoggedUser) {
                    onSuccessfulLogin()
                } else {
                    loginRemoteOperationListener?.onOperationCompleted(false)
                }
            }
        }
    }

    fun subscribeForLogin(remoteOperationListener: AppRemoteOperationListener) {
        loginRemoteOperationListener = remoteOperationListener
    }

    /**
     * Returns true only when the user was logged out and the dialog was shown, so callers can tell
     * whether to wait for the login flow.
     */
    fun showInkSpaceLoginDialog(): Boolean {
        var showAuthenticationDialog = false

        if (!isUserLoggedIn) {
            showLibraryDialogFragment(DialogType.INK_SPACE_LOGIN)
            showAuthenticationDialog = true
        }
        return showAuthenticationDialog
    }

    private fun userHasLegacyProfile(): Boolean {
        return nimbusAuthenticator.hasLoggedUser && nimbusAuthenticator.hasLegacyUser()
    }

    /**
     * Refreshes the smartpad transfer flag first. When userId is null, nothing else happens and
     * the listener is not called, so the caller gets no result.
     */
    private fun onSuccessfulLogin() {
        SmartpadServiceState.serviceEnabled = isSmartpadTransferAllowed(context)
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
        val authenticatedUserId = nimbusAuthenticator.userId

        if (authenticatedUserId != null) {
            nimbusAuthenticator.activateApplicationStream(MateConfiguration.appStream, null)

            // A user with a legacy profile who has not yet migrated gets the migration screen;
            // everyone else is marked as migrated, both app-wide and for this user id.
            if (userHasLegacyProfile() && !inkspaceAccountPreferences.isUserNimbusMigrationCompleted(authenticatedUserId)) {
                migrationScreenRequestEvent.postValue(LiveDataEvent(true))

                // Mark the migration as started from the library when none is in progress yet
                if (inkspaceAccountPreferences.nimbusMigrationProgressType == InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET) {
                    inkspaceAccountPreferences.nimbusMigrationProgressType = InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_LOGIN
                }
            } else {
                Preferences.getAppPreferences(context).isNimbusMigrationCompleted = true
                inkspaceAccountPreferences.setUserNimbusMigrationCompleted(authenticatedUserId)
            }
            // Runs on both branches, so sync starts even while migration is still pending.
            cloudSyncScheduler.onLogin(authenticatedUserId)
            firebaseAnalyticsUtils.makeSuccessfulLoginAnalyticsEvent("Library", "Email")
            loginRemoteOperationListener?.onOperationCompleted(true)
        }
    }

    private fun showLibraryDialogFragment(dialogType: DialogType) {
        val dialog = LibraryDialogFragment.newInstance(dialogType)
        dialog.show(fragmentManager, LibraryDialogFragment::class.java.name)
    }

    /**
     * Returns early while a dialog is still showing, so repeated session expiries do not stack
     * dialogs.
     */
    fun showSessionExpiredDialog(onLoginAction: () -> Unit, onUseOfflineAction: () -> Unit) {
        if (currentDialog != null && currentDialog?.isShowing == true) {
            return
        }

        // Not cancelable, so the dialog closes only through one of its two buttons, and each
        // button clears currentDialog so the next expiry can show it again.
        currentDialog = CustomDialog.Builder(context)
            .setPositiveButtonClickListener(View.OnClickListener {
                // Goes through the tap window, so a login tap within 2000 ms of the last accepted
                // one closes the dialog without starting login.
                checkIsLoginAllowed(onLoginAction)
                currentDialog?.dismiss()
                currentDialog = null
            })
            .setNegativeButtonClickListener(View.OnClickListener {
                onUseOfflineAction.invoke()
                currentDialog?.dismiss()
                currentDialog = null
            })
            .setTitleText(R.string.dialog_session_expired_title)
            .setDescriptionText(R.string.dialog_session_expired_description)
            .setCancelable(false)
            .setPositiveButtonText(R.string.dialog_session_expired_button_login)
            .setNegativeButtonText(R.string.dialog_session_expired_button_offline)
            .build()

        currentDialog?.show()
    }
}
