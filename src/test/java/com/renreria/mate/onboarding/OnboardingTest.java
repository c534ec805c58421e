/*
 * Walks the first-run flow from a cold launch. The launcher starts onboarding, whose navigation
 * graph shows the terms first and the introduction once agree is tapped. One test takes the
 * secondary button and expects a library start that clears the task. The other takes the primary
 * button into the pairing preconditions, then backs out twice.
 */
package com.renreria.mate.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.view.DeviceConnectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class OnboardingTest {

    /**
     * The launcher gets 600 ms of looper time so any delayed hand-off runs before its started
     * intent is read; that intent must name onboarding.
     */
    private static OnboardingActivity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
    }

    private static NavController acceptEula(OnboardingActivity activity) {
        NavController nav = Navigation.findNavController(activity, R.id.onboarding_nav_host_fragment);
        assertEquals(R.id.terms_and_conditions_dest, nav.getCurrentDestination().getId());
        WebView eula = activity.findViewById(R.id.termsOfUseWebView);
        assertEquals(activity.getString(R.string.eula_html_path), shadowOf(eula).getLastLoadedUrl());
        activity.findViewById(R.id.agreeButton).performClick();
        // Idling runs whatever the click posted before the current destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.introduction_dest, nav.getCurrentDestination().getId());
        return nav;
    }

    @Test
    public void eulaThenIntroductionThenNotNowCompletesOnboardingInTheLibrary() {
        OnboardingActivity activity = startFromLauncher();
        acceptEula(activity);
        AppPreferences preferences = Preferences.getAppPreferences(activity);
        // Agreeing to the terms is enough on its own to store the acceptance.
        assertTrue(preferences.isEulaAccepted());

        ((DeviceConnectionView) activity.findViewById(R.id.deviceConnectionView)).getSecondaryButton().performClick();
        Intent library = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        // Flags are compared exactly, so the library intent must carry these two and no others;
        // clearing the task leaves no onboarding screen behind the library.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, library.getFlags());
        assertTrue(preferences.isOnBoardingCompleted());
    }

    @Test
    public void pairADeviceOpensThePairingFlowAndBackReturnsToTheIntroduction() {
        OnboardingActivity activity = startFromLauncher();
        NavController nav = acceptEula(activity);
        ((DeviceConnectionView) activity.findViewById(R.id.deviceConnectionView)).getPrimaryButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preconditions are a destination in the same graph, so the same controller reports
        // them and no new activity is started.
        assertEquals(R.id.connectivity_preconditions_dest, nav.getCurrentDestination().getId());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.introduction_dest, nav.getCurrentDestination().getId());
        // The terms are not on the back stack, so back from the introduction finishes the activity
        // instead of returning to them.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
