/*
 * Checks that the pad service is stopped when Bluetooth goes off, started again with
 * ACTION_START_SERVICE when Bluetooth comes back, and stopped again when location is switched off.
 * Each radio change sets the shadow's state and then sends the system broadcast the app listens
 * for; service starts and stops are read from Robolectric's recorded queues.
 */
package com.renreria.mate.connectivity;

import static com.renreria.mate.connectivity.Pads.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.MateTestRunner;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MateTestRunner.class)
public class ConnectivityWatcherTest {

    private static void bluetoothTurns(boolean on) {
        // The adapter state is set before the broadcast so a receiver that reads the adapter sees
        // the new state; the extras run from turning on to on, or from on to turning off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_TURNING_OFF));
    }

    private static Intent nextStoppedService() throws Exception {
        Intent[] stopped = {null};
        // Consumes the recorded stop, so each call returns a different stop.
        Pads.waitFor(() -> (stopped[0] = shadowOf(app()).getNextStoppedService()) != null);
        return stopped[0];
    }

    @Test
    public void bluetoothOffStopsThePadServiceAndOnStartsItAgain() throws Exception {
        Pads.satisfyPreconditions();
        Pads.pairedPad(DeviceType.MONT_BLANC_COLUMBIA, InkDeviceType.MB_AUGMENTED_PAPER_PLUS);
        SmartpadService service = Pads.startAppAndService();
        // Waiting for the connected device first means the stop that follows comes from the
        // Bluetooth change.
        Pads.waitFor(() -> SmartpadServiceState.INSTANCE.isDeviceConnected().getValue() == Boolean.TRUE);

        bluetoothTurns(false);
        assertEquals(SmartpadService.class.getName(), nextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(SmartpadServiceState.INSTANCE.isServiceConnected().getValue());

        bluetoothTurns(true);
        // peek waits without consuming the start, which get then takes.
        Pads.waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(SmartpadService.class.getName(), start.getComponent().getClassName());
        assertEquals(SmartpadService.ACTION_START_SERVICE, start.getAction());

        // location turned off stops it as well
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The GPS provider is disabled before the mode-change broadcast so the app reads location
        // as off.
        app().sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        assertEquals(SmartpadService.class.getName(), nextStoppedService().getComponent().getClassName());
    }
}
