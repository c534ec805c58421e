package com.renreria.mate.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.connectivity.utils.DeviceUtils;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.Preferences;
import com.renreria.smartpad.clients.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Set-up shared by the smart pad tests: a pad, the connectivity preconditions, a bounded wait. */
class Pads {

    static final String ADDRESS = "00:11:22:AA:BB:CC";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Location permission and service, and Bluetooth on: what the pad connection needs. */
    static void satisfyPreconditions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SmartpadConnectivityState.INSTANCE.initStates(app());
    }

    /** A pad that already accepted this app, stored as the paired pad, with the app set up. */
    static StandInPad pairedPad(DeviceType type, InkDeviceType inkType) {
        StandInPad pad = StandInPad.add(ADDRESS, type, "Pad");
        pad.accept(DeviceUtils.getAppId(app()));
        Preferences.getDevicePreferences(app()).setInkDeviceInfo(new InkDeviceInfo("Pad", ADDRESS, inkType, 0));
        Preferences.getAppPreferences(app()).setOnEulaAccepted(true);
        Preferences.getAppPreferences(app()).setOnBoardingCompleted(true);
        Preferences.getAppPreferences(app()).setBravetecContentMigrationCompleted(true);
        return pad;
    }

    /** Starts the app from the launcher, as the user does. */
    static void launchApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), LauncherActivity.class);
        Robolectric.buildActivity(LauncherActivity.class, launcher).setup();
    }

    private static ServiceController<SmartpadService> running;

    /** Starts the app; the pad service it starts is run with the intent it was started with. */
    static SmartpadService startAppAndService() throws Exception {
        launchApp();
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(SmartpadService.class.getName(), start.getComponent().getClassName());
        running = Robolectric.buildService(SmartpadService.class, start).create().startCommand(0, 1);
        return running.get();
    }

    /** Ends what a test started that outlives it: the service (its state is process-wide) and the pads. */
    static void stopServiceAndPads() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (running == null && started != null) {
            running = Robolectric.buildService(SmartpadService.class, started).create().startCommand(0, 1);
        }
        if (running != null) {
            running.destroy();
            running = null;
        }
        StandInPad.clear();
        // the process ends with the test: the next one starts with no service recorded as running
        ReflectionHelpers.setStaticField(AppServiceManager.class, "isServiceRunning", false);
    }

    /** Runs main-looper tasks (background threads go on meanwhile) until the condition holds, at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The notes in the store, read back from it. */
    static List<Note> storedNotes() throws Exception {
        List<Note> notes = new ArrayList<>();
        boolean[] done = {false};
        DatabaseManager.getInstance(app()).loadNotes(result -> {
            notes.addAll(result);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return notes;
    }
}
