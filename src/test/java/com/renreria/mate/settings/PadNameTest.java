/*
 * Covers renaming the paired pad. The rename dialog keeps OK disabled for blank text, and a
 * confirmed name is stored and shown in settings straight away. The new name reaches the pad once
 * the pad service started by settings has been created and run.
 */
package com.renreria.mate.settings;

import static com.renreria.mate.settings.SettingsTest.app;
import static com.renreria.mate.settings.SettingsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renreria.mate.MateTestRunner;
import com.renreria.mate.connectivity.SmartpadService;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.smartpad.clients.StandInPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** In a class of its own: the pad service starts once per app process. */
@RunWith(MateTestRunner.class)
public class PadNameTest {

    @Test
    public void renamingThePairedPadRefusesAnEmptyNameAndSendsTheNewOneToThePad() throws Exception {
        StandInPad pad = SettingsTest.pairPad();
        SettingsActivity settings = SettingsTest.open("settings_discovery");
        click(settings.findViewById(R.id.settings_item_discovery_name));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_device_edit);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The field starts with the name pairPad stored.
        assertEquals("Pad", name.getText().toString());
        name.setText("  ");
        // Whitespace-only text counts as empty, so OK stays disabled.
        assertFalse(ok.isEnabled());
        name.setText("Desk pad");
        assertTrue(ok.isEnabled());
        click(ok);

        DevicePreferences device = Preferences.getDevicePreferences(app());
        assertEquals("Desk pad", device.getDeviceName());
        assertEquals("Desk pad", ((TextView) settings.findViewById(R.id.txt_discovery_name)).getText().toString());
        // The pad still carries its old name here; nothing has been sent to it yet.
        assertEquals("Pad", pad.name);

        // The app started the pad service when settings opened; the name goes to the pad when the service connects.
        SettingsTest.await(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(SmartpadService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the recorded start intent is
        // used to create the service and deliver one start command.
        Robolectric.buildService(SmartpadService.class, start).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20_000;
        // Loops until the pad carries the new name and the preference's changed flag is cleared,
        // with a 20-second limit instead of await's 10. Each pass advances the main looper and
        // sleeps briefly so work on other threads can progress.
        while (!"Desk pad".equals(pad.name) || device.isDeviceNameChanged()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
