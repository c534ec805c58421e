/*
 * Decides where the launcher goes next and prepares app state at startup. On construction it reads
 * the EULA, onboarding, Bravetec migration and paired-device preferences once and fixes them as
 * navigation flags, so later preference writes in the same instance do not change what
 * chooseNextDestination picks. Each chooseNextDestination call posts one value to
 * launcherActivityDestinationLiveData. The other methods do not depend on those flags: language
 * setup on viewModelScope, analytics switches, Nimbus migration checks read live from preferences
 * and the authenticator, and a reset of pairing and promo state.
 */
package com.renreria.mate

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renreria.mate.connectivity.AppServiceManager
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.language.HWRLanguage
import com.renreria.mate.language.LanguageManager
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LauncherViewModel(app: Application) : AndroidViewModel(app) {

    private val appPreferences = Preferences.getAppPreferences(app)
    private val devicePreferences = Preferences.getDevicePreferences(app)
    private val inkspacePreferences = Preferences.getInkspaceAccountPreferences(app)
    /**
     * The lazy delegate creates the analytics helper on first use in performAnalyticsCheck, not
     * when the ViewModel is built.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy { FirebaseAnalyticsUtils.getInstance(app) }

    private val isBravetecVariant = Utils.isBravetecVariant()
    /**
     * True only on the Bravetec variant while its content migration is not marked done;
     * updatePreferences sets that mark, which affects the next ViewModel instance, not this one.
     */
    private val isBravetecDatabaseMigrationNeeded = isBravetecVariant && !appPreferences.isBravetecContentMigrationCompleted

    private val isEulaAccepted = appPreferences.isEulaAccepted
    internal val isOnBoardingCompleted = appPreferences.isOnBoardingCompleted
    private val isApplicationSetupCompleted = isEulaAccepted && isOnBoardingCompleted

    private val navigateToOnboardingActivity = !isApplicationSetupCompleted
    private val navigateToMigrationActivity = isApplicationSetupCompleted && isBravetecDatabaseMigrationNeeded
    /**
     * Computed during construction, so shouldAskForLocationPermission relies on devicePreferences
     * and appPreferences being declared above this line. It is true only with a paired device, no
     * location permission, and shouldDisplayWhatsNewSemantic returning true.
     */
    private val navigateToPreconditionsActivity = shouldAskForLocationPermission()

    private val _launcherActivityDestinationLiveData = MutableLiveData<Destination>()
    internal val launcherActivityDestinationLiveData: LiveData<Destination> = _launcherActivityDestinationLiveData

    /**
     * This is a one-time switch-off guarded by isGoogleAnalyticsUpdated. On the Bravetec variant
     * the flag is never set, so the check repeats on every call and does nothing.
     */
    fun disableGoogleAnalytics() {
        if (!appPreferences.isGoogleAnalyticsUpdated) {
            if (!isBravetecVariant) {
                appPreferences.isGoogleAnalyticsEnabled = false
                appPreferences.isGoogleAnalyticsUpdated = true
            }
        }
    }

    fun performAnalyticsCheck() {
        firebaseAnalyticsUtils.analyticsCheck(getApplication())
    }

    private val isNimbusMigrationCompleted: Boolean
        @JvmName("getIsNimbusMigrationCompleted")
        get() = appPreferences.isNimbusMigrationCompleted

    private val hasMigrationInProgress: Boolean
        @JvmName("getHasMigrationInProgress")
        get() {
            // Keyed by the current Nimbus userId, unlike isNimbusMigrationCompleted, which is one
            // global flag.
            return NimbusAuthenticator.hasLoggedUser &&
                    !inkspacePreferences.isUserNimbusMigrationCompleted(NimbusAuthenticator.userId)
        }

    private val isUserLoggedIn: Boolean
        @JvmName("getIsUserLoggedIn")
        get() {
            return NimbusAuthenticator.hasLegacyUser()
        }

    fun initLanguageResources(): Job {
        // The returned Job lets the caller wait for or cancel the work, and it is also cancelled
        // when the ViewModel is cleared. Assets are copied before the download check runs.
        return viewModelScope.launch {
            // Copy default HWR files from assets
            LanguageManager.copyDefaultFilesFromAssets(getApplication())

            val deviceLanguageKey = HWRLanguage.getDeviceLanguage()

            // If language hasn't been downloaded => download HWR language package
            if (hasLanguageResourcesForDownloading(deviceLanguageKey)) {
                LanguageManager.downloadLanguageResourcesBasedOnDevice(deviceLanguageKey)
            }
        }
    }

    private fun hasLanguageResourcesForDownloading(deviceLanguageKey: String?): Boolean {
        val currentLanguageKey = HWRLanguage.getLanguageForKey(inkspacePreferences.cloudHWRLanguage).key
        val lastSelectedLanguageKey = inkspacePreferences.lastSelectedDeviceLanguage

        // Downloads only for a new, supported device language. The key must differ, ignoring case,
        // from both the cloud HWR language key and the last selected device language, so a device
        // key equal to the last selection returns false even when the cloud language differs.
        return !deviceLanguageKey.equals(currentLanguageKey, true) &&
                !deviceLanguageKey.equals(lastSelectedLanguageKey, true) &&
                HWRLanguage.isSelectedLanguageSupported(deviceLanguageKey)
    }

    fun updatePreferences() {
        // If onboarding has not been completed, clear the app preferences
        if (!isOnBoardingCompleted) {
            // Runs only when the construction-time snapshot says onboarding is unfinished. The
            // service is stopped and the pairing forgotten, then the low-battery event is reset to
            // false and both What's New flags are set to show again.
            AppServiceManager.stopSmartpadService(getApplication())
            Preferences.getDevicePreferences(getApplication()).forgetPairedDevice()
            SmartpadServiceState.isDeviceBatteryLow.value = LiveDataEvent(false)
            appPreferences.clearApplicationId()
            appPreferences.setShowWhatsNewPromo()
            appPreferences.setShowWhatsNewSemantic()

            // Mark the Bravetec migration as done so it isn't triggered after onboarding
            appPreferences.isBravetecContentMigrationCompleted = true
        }
    }

    private fun shouldAskForLocationPermission(): Boolean {
        return devicePreferences.hasPairedDevice()
                && !Permissions.isLocationPermissionGranted(getApplication())
                && appPreferences.shouldDisplayWhatsNewSemantic()
    }

    fun isNimbusMigrationForExistingUserNeeded(): Boolean {
        return isOnBoardingCompleted && isUserLoggedIn && !isNimbusMigrationCompleted
    }

    fun isNimbusMigrationStarted(): Boolean {
        return isOnBoardingCompleted && isUserLoggedIn && hasMigrationInProgress
    }

    fun chooseNextDestination() {
        // The branch order sets priority. Onboarding wins over the Bravetec migration, which wins
        // over the preconditions screen.
        val destination = when {
            navigateToOnboardingActivity -> Destination.Onboarding

            navigateToMigrationActivity -> Destination.BravetecMigration

            navigateToPreconditionsActivity -> Destination.PreconditionScreen

            else -> Destination.Library
        }

        // postValue can be called from any thread. Observers get the value on the main thread, and
        // if several calls land before dispatch, only the last destination is delivered.
        _launcherActivityDestinationLiveData.postValue(destination)
    }
}
