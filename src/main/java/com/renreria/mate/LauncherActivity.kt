/*
 * Splash entry point that restores the user session and then sends the user once to migration,
 * connectivity preconditions, onboarding or the library. LauncherViewModel picks the destination
 * and publishes it through LiveData, and the activity maps each Destination to an intent. Every
 * route goes through startNextActivity, which also finishes the launcher. A reopening of an
 * already running task finishes the launcher before the view model is set up.
 */
package com.renreria.mate

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.migration.MigrationActivity
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Basic launcher activity that controls on boarding flow. It decides whether it should navigate
 * to the migration, the preconditions, the onboarding or directly to the library.
 */
class LauncherActivity: AppCompatActivity() {

    private lateinit var launcherViewModel: LauncherViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so the token is already in the session preferences when
        // the rest of the startup runs.
        restoreUserSession()
        super.onCreate(savedInstanceState)

        setContentView(com.renreria.mate.app.R.layout.splash_layout)

        requestScreenOrientation()

        SmartpadConnectivityState.initStates(this)

        // On a reopening the launcher has already finished, so view model setup and routing are
        // skipped.
        if (handleAppReopening()) {
            return
        }

        launcherViewModel = ViewModelProvider(this).get(LauncherViewModel::class.java)
        launcherViewModel.launcherActivityDestinationLiveData.observe(this, Observer { destination ->
            when (destination) {
                is Destination.BravetecMigration -> goToBravetecMigrationActivity()
                is Destination.PreconditionScreen -> goToPreconditionActivity()
                is Destination.Onboarding -> goToOnboardingActivity()
                is Destination.Library -> goToLibraryActivity()
            }
        })

        launcherViewModel.disableGoogleAnalytics()
        launcherViewModel.performAnalyticsCheck()

        // The destination is chosen only on a fresh create; after recreation, the surviving view
        // model's LiveData replays any destination already published to the new observer.
        if (savedInstanceState == null) {
            launcherViewModel.initLanguageResources()

            // Waits SPLASH_TIME (500 ms) on the main thread before choosing; GlobalScope is not
            // tied to this activity's lifecycle.
            GlobalScope.launch(Dispatchers.Main) {
                delay(SPLASH_TIME)
                launcherViewModel.chooseNextDestination()
            }
        }
    }

    private fun goToPreconditionActivity() {
        val intent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions)
        intent.putExtra("extraNavigateTo",
            "Library"
        )
        startNextActivity(intent)
    }

    private fun goToOnboardingActivity() {
        launcherViewModel.updatePreferences()
        startNextActivity(ActivityHelper.intentTo(Activities.Onboarding))
    }

    private fun goToBravetecMigrationActivity() {
        val intent = Intent(this, MigrationActivity::class.java)
        // Tells the migration screen whether onboarding was completed.
        intent.putExtra("isFteCompleted", launcherViewModel.isOnBoardingCompleted)
        startNextActivity(intent)
    }

    private fun goToLibraryActivity() {
        val intent = Intent.makeMainActivity(ComponentName(applicationContext, LibraryActivity::class.java))
        // The library learns whether an existing user should be asked to log in for migration and
        // whether a migration has already started.
        intent.putExtra("requestShowMigrationLogin",
            launcherViewModel.isNimbusMigrationForExistingUserNeeded()
        )
        intent.putExtra("hasPendingMigration", launcherViewModel.isNimbusMigrationStarted())
        startNextActivity(intent)
    }

    private fun startNextActivity(intent: Intent) {
        // Finishing right after starting removes the launcher from the back stack, so Back from
        // the next screen does not return to the splash.
        startActivity(intent)
        finish()
        // disable the activity transition animation
        overridePendingTransition(0, 0)
    }

    private fun restoreUserSession() {
        // moves a stored access token into the user session preferences
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(this)
        val jwt = inkspaceAccountPreferences.accessToken
        if(jwt != null) {
            // The token is written under KEY_JWT to a private file named after the package plus
            // USER_PREF_FILE_NAME. The source copy is then cleared, so the move runs at most once
            // per stored token.
            this.getSharedPreferences(packageName + USER_PREF_FILE_NAME, Context.MODE_PRIVATE)
             .edit()
             .putString(KEY_JWT, jwt)
             .apply()

            inkspaceAccountPreferences.clearAccessTokens()
        }
    }

    private fun handleAppReopening() : Boolean {
        // Only a non-root instance started with the launcher category and the MAIN action counts
        // as a reopening.
        if ((!isTaskRoot)
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (intent.action != null && intent.action == Intent.ACTION_MAIN) {
                finish()
                return true
            }
        }
        return false
    }

    companion object {
        private const val KEY_JWT = "jsonWebToken"
        private const val SPLASH_TIME = 500L
        private const val USER_PREF_FILE_NAME = ".user.pref.sync"
    }
}
