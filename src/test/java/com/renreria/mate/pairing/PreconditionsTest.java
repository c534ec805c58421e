/*
 * Checks the screen that gates the next step on location permission, location service and
 * Bluetooth. states() switches Bluetooth and the GPS provider through their shadows, and the
 * screen rereads them on resume, hence each pause().resume(). The first test meets each
 * precondition in turn; next stays disabled until Bluetooth is on, then starts live mode, named in
 * the extra. In the second, the launcher routes a paired user here, and next goes on to the
 * library with Bluetooth still off.
 */
package com.renreria.mate.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.LiveModeActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.uicommon.utils.SingleClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class PreconditionsTest {

    /**
     * Location here means the GPS provider only; the screen sees a change only when it next reads
     * these states.
     */
    private static Application states(boolean location, boolean bluetooth) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        return app;
    }

    /**
     * The button is looked up on the current activity at each call, so its state is the one set by
     * the last resume.
     */
    private static Button button(ActivityController<?> controller, int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void bluetoothOffKeepsTheScreenUntilAllAreMetThenGoesOnToTheTarget() throws InterruptedException {
        Application app = states(false, false);
        // As the library asks for live mode while a precondition is unmet.
        Intent intent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE).putExtra("extraNavigateTo", "LiveMode");
        // setup() creates, starts and resumes the screen with every precondition unmet.
        ActivityController<ConnectivityPreconditionsActivity> screen = Robolectric.buildActivity(ConnectivityPreconditionsActivity.class, intent).setup();
        assertFalse(button(screen, R.id.nextButton).isEnabled());

        // Location permission through the system dialog.
        SingleClickListener.Companion.setLastClickTime(0); // past the double-click guard, which starts at class load
        button(screen, R.id.allowLocationPermissionBtn).performClick();
        // Robolectric records the request instead of showing the system dialog; its code and
        // permissions are fed back by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Drops anything the click started, so the next read of started activities sees only the
        // settings intent.
        shadowOf(screen.get()).clearNextStartedActivities();
        // Granting at the application level keeps later permission checks in line with the result
        // delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button(screen, R.id.allowLocationPermissionBtn).isEnabled());

        // Location service without Play Services: a dialog sends the user to the system settings (past the buttons' double-click guard).
        Thread.sleep(600);
        button(screen, R.id.enableLocationBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // Acts as if the user turned location on in those settings and came back, with Bluetooth
        // still off.
        states(true, false);
        screen.pause().resume();
        assertFalse(button(screen, R.id.enableLocationBtn).isEnabled());
        assertTrue(button(screen, R.id.enableBluetoothBtn).isEnabled());
        // Permission and location service alone are not enough; next also waits for Bluetooth.
        assertFalse(button(screen, R.id.nextButton).isEnabled());
        assertFalse(screen.get().isFinishing());

        // Bluetooth through the system request; the screen rereads the states when it comes back.
        Thread.sleep(600);
        // The button asks the system to turn Bluetooth on, which shows as the started intent's
        // action; the adapter is then switched on as if the user agreed.
        button(screen, R.id.enableBluetoothBtn).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen.get()).getNextStartedActivity().getAction());
        states(true, true);
        screen.pause().resume();
        assertFalse(button(screen, R.id.enableBluetoothBtn).isEnabled());
        assertTrue(button(screen, R.id.nextButton).isEnabled());

        button(screen, R.id.nextButton).performClick();
        assertEquals(LiveModeActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        // Because the screen finishes, back from live mode does not return to it.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void launcherSendsAPairedUserWithoutLocationPermissionHereAndLetsThemOnToTheLibrary() {
        Application app = states(true, false);
        // Terms, onboarding and content migration are marked done and a device is stored, the
        // state of a paired user.
        AppPreferences preferences = Preferences.getAppPreferences(app);
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        Preferences.getDevicePreferences(app).setInkDeviceInfo(new InkDeviceInfo("pad", "00:11:22:33:44:55", InkDeviceType.MB_AUGMENTED_PAPER, 1L));
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(app).getNextStartedActivity();
        // No location permission has been granted in this test, and the launcher routes here
        // instead of straight to the library.
        assertEquals(ConnectivityPreconditionsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<ConnectivityPreconditionsActivity> screen = Robolectric.buildActivity(ConnectivityPreconditionsActivity.class, next).setup();
        assertTrue(button(screen, R.id.allowLocationPermissionBtn).isEnabled());
        // On this route next is enabled at once, though the permission is missing and Bluetooth is
        // off.
        assertTrue(button(screen, R.id.nextButton).isEnabled());
        button(screen, R.id.nextButton).performClick();
        assertEquals(LibraryActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }
}
