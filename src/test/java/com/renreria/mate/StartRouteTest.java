/*
 * Checks where the launcher activity routes: a fresh install starts onboarding, and once the EULA,
 * onboarding and content-migration preferences are set it starts the library. launchAndRoute
 * builds and sets up LauncherActivity from a launcher intent, runs 600 ms of main-looper time so
 * delayed routing can happen, and returns the class name of the next started activity.
 */
package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renreria.mate.onboarding.OnboardingActivity;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import android.os.Looper;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class StartRouteTest {

    static String launchAndRoute() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LauncherActivity.class.getName());
        Robolectric.buildActivity(LauncherActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // getNextStartedActivity removes the intent it returns, so the second launch reads its own
        // started activity, not the first one's.
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToOnboardingThenToLibrary() {
        assertEquals(OnboardingActivity.class.getName(), launchAndRoute());

        // The next launch reads these preferences, so setting them before it changes where the
        // launcher routes.
        AppPreferences preferences = Preferences.getAppPreferences(RuntimeEnvironment.getApplication());
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        assertEquals(LibraryActivity.class.getName(), launchAndRoute());
    }
}
