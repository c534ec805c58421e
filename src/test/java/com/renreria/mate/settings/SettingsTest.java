/*
 * Exercises the settings screen under Robolectric and provides the helpers that AnalyticsTest and
 * PadNameTest import. pairPad and logIn build their state directly in preferences and in the pad
 * and sign-in services, and open starts SettingsActivity at a given section. The tests then drive
 * the UI with click, wait on the main looper with await, and use shown to tell which fragment is
 * on screen.
 */
package com.renreria.mate.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.connectivity.SmartpadConnectivityState;
import com.renreria.mate.connectivity.utils.DeviceUtils;
import com.renreria.mate.pairing.PairDeviceActivity;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.templates.TemplateActivity;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.authentication.listeners.AuthenticationListener;
import com.renreria.nimbus.authentication.models.requests.LoginRequest;
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse;
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse;
import com.renreria.nimbus.authentication.preferences.ProfilePreferences;
import com.renreria.nimbus.authentication.utils.AuthenticationError;
import com.renreria.replacement.SignInService;
import com.renreria.smartpad.clients.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(MateTestRunner.class)
public class SettingsTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls for up to ten seconds of wall-clock time, advancing the main looper by 50 ms between
     * checks so posted and delayed tasks run. It returns as soon as the condition holds, even on
     * the first check, and throws AssertionError once the deadline passes.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void click(View view) {
        // Resetting the last click time and advancing 600 ms keeps SingleClickListener from
        // treating a click that follows another soon after as a repeat.
        SingleClickListener.Companion.setLastClickTime(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns false when the view has no click listener, so this also fails on a
        // view that cannot be clicked; idle then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in pad that accepted this app, stored as the paired pad; Bluetooth and location ready; set-up done. */
    static StandInPad pairPad() {
        // Permission, GPS provider and Bluetooth are all set before initStates, so the
        // connectivity state is read from them as ready.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SmartpadConnectivityState.INSTANCE.initStates(app());
        StandInPad pad = StandInPad.add("00:11:22:AA:BB:CC", DeviceType.MONT_BLANC_COLUMBIA, "Pad");
        // The pad accepts this app's id, and the same address is stored as the paired device, so
        // the app and the pad agree on the pairing.
        pad.accept(DeviceUtils.getAppId(app()));
        Preferences.getDevicePreferences(app()).setInkDeviceInfo(new InkDeviceInfo("Pad", pad.address, InkDeviceType.MB_AUGMENTED_PAPER_PLUS, 0));
        // Marks EULA, onboarding and content migration as done, so screens that check these flags
        // treat set-up as finished.
        Preferences.getAppPreferences(app()).setOnEulaAccepted(true);
        Preferences.getAppPreferences(app()).setOnBoardingCompleted(true);
        Preferences.getAppPreferences(app()).setBravetecContentMigrationCompleted(true);
        return pad;
    }

    /** Settings as the library and other screens start it. */
    static SettingsActivity open(String section) {
        // A null section leaves the extra null, which the tests passing null expect to open the
        // main list.
        Intent intent = ActivityHelper.intentTo(Activities.Settings.INSTANCE).putExtra("settings_section", section);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static boolean shown(SettingsActivity settings, String tag) {
        Fragment fragment = settings.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by tag may still sit on the back stack or off screen; requiring it to
        // be resumed with a shown view means it is the one on screen.
        return fragment != null && fragment.isResumed() && fragment.getView() != null && fragment.getView().isShown();
    }

    static void back(SettingsActivity settings) {
        settings.onBackPressed();
        await(() -> shown(settings, "fragment_SettingsMain"));
    }

    /** A user of the sign-in service, logged in through NimbusAuthenticator, which stores the tokens. */
    static void logIn(String email) {
        SignInService.addUser(email, "Night-owls-5", "Ada", "Lovelace", "DE");
        // Completion is detected by polling getHasLoggedUser below, not in onSuccess.
        NimbusAuthenticator.INSTANCE.requestLogin$app(new LoginRequest(email, "Night-owls-5"), new AuthenticationListener<AuthTokenResponse>() {
            @Override public void onSuccess(AuthTokenResponse result) { }
            @Override public void onError(AuthenticationError error, AuthErrorResponse response) { throw new AssertionError(error); }
        });
        await(() -> NimbusAuthenticator.INSTANCE.getHasLoggedUser());
    }

    @Test
    public void eachSectionOpensFromTheMainList() {
        pairPad();
        logIn("sections@example.com");
        SettingsActivity settings = open(null);
        assertTrue(shown(settings, "fragment_SettingsMain"));
        // rows and sections are parallel arrays: a click on rows[i] must show the fragment tagged
        // sections[i].
        int[] rows = {R.id.txt_settings_item_discovery, R.id.txt_settings_item_renreria_cloud, R.id.txt_settings_item_about, R.id.txt_settings_export_language};
        String[] sections = {"fragments_SettingsDiscovery", "fragment_SettingsInkspace", "fragment_SettingsAbout", "fragment_SettingsExportLanguage"};
        for (int i = 0; i < rows.length; i++) {
            click(settings.findViewById(rows[i]));
            // Copied into an effectively final local so the lambda can use it.
            int section = i;
            await(() -> shown(settings, sections[section]));
            back(settings);
        }
        // Templates opens a separate activity rather than a fragment, so it is checked through the
        // next started intent.
        click(settings.findViewById(R.id.txt_settings_item_templates));
        assertEquals(TemplateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings.findViewById(R.id.txt_settings_item_discovery));
        click(settings.findViewById(R.id.txt_device_orientation_header));
        await(() -> shown(settings, "FragmentSettingOrientation"));
    }

    @Test
    public void unpairForgetsThePadAndAsksForANewOne() {
        pairPad();
        SettingsActivity settings = open("settings_discovery");
        click(settings.findViewById(R.id.txt_debug_unpair_device));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        DevicePreferences device = Preferences.getDevicePreferences(app());
        assertFalse(device.hasPairedDevice());
        assertNull(device.getDeviceName());
        assertNull(device.getInkDeviceInfo());
        assertNull(Preferences.getAppPreferences(app()).getApplicationId());
        // Unpairing also starts PairDeviceActivity for a result under SettingsActivity's pairing
        // request code.
        ShadowActivity.IntentForResult pairing = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PairDeviceActivity.class.getName(), pairing.intent.getComponent().getClassName());
        assertEquals(SettingsActivity.REQUEST_CODE_PAIR_DEVICE, pairing.requestCode);
    }

    @Test
    public void logoutClearsTheStoredTokens() {
        logIn("logout@example.com");
        ProfilePreferences profile = ProfilePreferences.Companion.getInstance(app());
        // Both tokens must exist first, so the null checks after logout show they were cleared
        // rather than never set.
        assertTrue(profile.getNimbusAccessToken() != null && profile.getRefreshToken() != null);
        SettingsActivity settings = open(null);
        click(settings.findViewById(R.id.txt_settings_item_renreria_cloud));
        await(() -> shown(settings, "fragment_SettingsInkspace"));
        click(settings.findViewById(R.id.txt_log_out_header));
        // The logout confirmation is a custom dialog, so its yes button is found by id instead of
        // through getButton.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));

        assertNull(profile.getNimbusAccessToken());
        assertNull(profile.getRefreshToken());
        assertFalse(NimbusAuthenticator.INSTANCE.getHasLoggedUser());
        await(() -> shown(settings, "fragment_SettingsMain"));
    }
}
