/*
 * Launch screen that routes the user to the right first activity. Before anything else, onCreate
 * copies an InkSpace access token into a package-private preferences file, finishes early when a
 * launcher intent hits an already running task, and applies the one-time analytics switch.
 * Navigation waits on UpdateManager's update-required LiveData: a false value posts
 * navigateToNextActivity to splashHandler after SPLASH_TIME ms. That method chooses migration,
 * preconditions, library or onboarding, and each path ends in startNextActivity, which finishes
 * the splash. onDestroy clears the handler so no navigation fires afterwards.
 */
package com.renreria.mate;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.renreria.mate.connectivity.AppServiceManager;
import com.renreria.mate.connectivity.SmartpadConnectivityState;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.criticalupdate.UpdateManager;
import com.renreria.mate.event.LiveDataEvent;
import com.renreria.mate.language.HWRLanguage;
import com.renreria.mate.language.LanguageManager;
import com.renreria.mate.migration.MigrationActivity;
import com.renreria.mate.permissions.Permissions;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.InkSpaceAccountPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils;
import com.renreria.mate.uicommon.activity.extensions.ActivityExtensionsKt;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.util.Utils;

public class LauncherActivityOld extends AppCompatActivity {

    /**
     * Suffix added to the package name for the preferences file that receives the token under
     * KEY_JWT.
     */
    private static final String USER_PREF_FILE_NAME = ".user.pref.sync";
    private static final String KEY_JWT = "jsonWebToken";
    private static final int SPLASH_TIME = 500;
    /**
     * Bound to the main looper because it is constructed on the UI thread.
     */
    private final Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If InkSpace session exist, it needs to be migrated to new user preferences
        restoreUserSession();
        // Token migration runs ahead of super.onCreate and all other setup in this method.
        super.onCreate(savedInstanceState);

        setContentView(com.renreria.mate.app.R.layout.splash_layout);
        ActivityExtensionsKt.requestScreenOrientation(this);
        SmartpadConnectivityState.INSTANCE.initStates(this);

        // When this is true the activity is already finishing, so analytics and navigation setup
        // are skipped.
        if (handleAppReopening()) {
            return;
        }

        AppPreferences preferences = Preferences.getAppPreferences(getApplicationContext());
        FirebaseAnalyticsUtils firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(this);
        // This is a one-time switch. On non-Bravetec variants, analytics is turned off once and
        // marked updated, so later launches do not overwrite a later user choice.
        if ((!preferences.isGoogleAnalyticsUpdated()) && !Utils.isBravetecVariant()) {
            preferences.setGoogleAnalyticsEnabled(false);
            preferences.setGoogleAnalyticsUpdated(true);
        }
        firebaseAnalyticsUtils.analyticsCheck(this);

        // Navigation is scheduled on every creation, including recreation.
        UpdateManager.INSTANCE.getUpdateRequired().observe(this, isUpdateRequired -> {
            // Only an explicit false schedules navigation; null or true leaves the user on the
            // splash layout.
            if (isUpdateRequired != null && !isUpdateRequired) {
                splashHandler.postDelayed(() -> navigateToNextActivity(preferences), SPLASH_TIME);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // A null token removes all pending posts, so navigation cannot fire once the activity is
        // destroyed.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Conditions are checked in order. Example: a Bravetec user with migration not completed,
     * onboarding completed and the EULA not accepted goes to MigrationActivity with isFteCompleted
     * true. A user with the EULA not accepted and onboarding completed, and migration done,
     * reaches onboarding without the reset.
     */
    private void navigateToNextActivity(final AppPreferences preferences) {
        if (Utils.isBravetecVariant()) {
            initLanguageResources();
        }

        // Migration takes priority. A Bravetec user who accepted the EULA or finished onboarding,
        // but has not migrated content, goes to MigrationActivity first.
        if (Utils.isBravetecVariant() && !preferences.isBravetecContentMigrationCompleted() && (preferences.isEulaAccepted() || preferences.isOnBoardingCompleted())) {
            // legacy user, work of content migration from inkspace to hub will have to be done.
            Intent intent = new Intent(this, MigrationActivity.class);
            // pass "isFteCompleted" flag to Migration Screen
            intent.putExtra("isFteCompleted", preferences.isOnBoardingCompleted());
            startNextActivity(intent);
        } else if (preferences.isOnBoardingCompleted() && preferences.isEulaAccepted()) {
            if ((shouldAskForLocationPermission(preferences))) {
                goToPreconditionActivity();
            } else {
                startLibraryActivity();
            }
        } else {
            // Only users who have not finished onboarding get the service stop, device and id
            // reset, promo flags and migration marked completed; the last keeps them out of the
            // migration branch later.
            if (!preferences.isOnBoardingCompleted()) {
                AppServiceManager.stopSmartpadService(this);
                Preferences.getDevicePreferences(getApplicationContext()).forgetPairedDevice();
                preferences.clearApplicationId();
                SmartpadServiceState.INSTANCE.isDeviceBatteryLow().setValue(new LiveDataEvent<>(false));
                preferences.setShowWhatsNewPromo();
                preferences.setShowWhatsNewSemantic();
                preferences.setBravetecContentMigrationCompleted(true);
            }

            startNextActivity(ActivityHelper.intentTo(Activities.Onboarding.INSTANCE));
        }
    }

    /**
     * Requires a paired device, missing location permission and the semantic what's-new flag, all
     * three together.
     */
    private boolean shouldAskForLocationPermission(AppPreferences preferences) {
        return Preferences.getDevicePreferences(getApplicationContext()).hasPairedDevice() &&
                !Permissions.isLocationPermissionGranted(getApplicationContext()) &&
                preferences.shouldDisplayWhatsNewSemantic();
    }

    private void startLibraryActivity() {
        Intent startIntent = Intent.makeMainActivity(new ComponentName(getApplicationContext(), LibraryActivity.class));
        startNextActivity(startIntent);
    }

    /**
     * Shared by every route; finishing keeps the splash off the back stack, and the zero
     * transition removes the animation.
     */
    private void startNextActivity(final Intent intent) {
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A null token leaves both stores untouched; otherwise the token is written asynchronously
     * with apply() and then cleared from the InkSpace side.
     */
    private void restoreUserSession() {
        InkSpaceAccountPreferences prefs = Preferences.getInkspaceAccountPreferences(this);
        String token = prefs.getAccessToken();
        if (token != null) {
            getSharedPreferences(getPackageName() + USER_PREF_FILE_NAME, MODE_PRIVATE)
                    .edit().putString(KEY_JWT, token).apply();
            prefs.clearAccessTokens();
        }
    }

    /**
     * Matches a launcher MAIN intent arriving while this activity is not the task root, meaning
     * the app's task is already running.
     */
    private boolean handleAppReopening() {
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return true;
        }
        return false;
    }

    /**
     * The device language is downloaded only if it differs, ignoring case, from both the cloud HWR
     * key and the last selected device language, and is supported. Example: device fr, cloud en,
     * last en triggers a download; last fr does not.
     */
    private void initLanguageResources() {
        LanguageManager.copyDefaultFilesFromAssets(this);
        InkSpaceAccountPreferences inkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(this);
        String userSelectedHWRLanguage = HWRLanguage.getLanguageForKey(inkSpaceAccountPreferences.getCloudHWRLanguage()).getKey();
        String deviceLanguage = HWRLanguage.getDeviceLanguage();
        String lastSelectedDeviceLanguage = inkSpaceAccountPreferences.getLastSelectedDeviceLanguage();
        // Always use device language
        if (!deviceLanguage.equalsIgnoreCase(userSelectedHWRLanguage) &&
                !deviceLanguage.equalsIgnoreCase(lastSelectedDeviceLanguage) &&
                HWRLanguage.isSelectedLanguageSupported(deviceLanguage)) {
            LanguageManager.downloadLanguageResourcesBasedOnDevice(deviceLanguage);
        }
    }

    private void goToPreconditionActivity() {
        Intent connectivityIntent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE);
        // Library is passed as the destination for the precondition screen.
        connectivityIntent.putExtra("extraNavigateTo", "Library");
        startNextActivity(connectivityIntent);
    }
}
