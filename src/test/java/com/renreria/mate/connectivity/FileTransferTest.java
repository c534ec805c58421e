/*
 * Checks that pages held by a paired pad become stored notes while the service notification shows
 * progress, and that a pad which has accepted another application id is forgotten and the service
 * stops. The first test adds pages to a StandInPad, starts the app and service through Pads, then
 * steps the main looper one task at a time, collecting each notification text until the completed
 * text appears. It then checks the stored notes, the pad's emptied pages and new name, and a later
 * transfer started by the pad's button. stopService runs around every test.
 */
package com.renreria.mate.connectivity;

import static com.renreria.mate.connectivity.Pads.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.smartpad.clients.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(MateTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the transfer runs first: a pad forgotten leaves state the wake-up would meet
public class FileTransferTest {

    @Before // too: a service start that an earlier test left on its way does not count for this one
    @After
    public void stopService() {
        Pads.stopServiceAndPads();
    }

    @Test
    public void pagesOnThePadBecomeNotesWithProgressShown() throws Exception {
        Pads.satisfyPreconditions();
        StandInPad pad = Pads.pairedPad(DeviceType.MONT_BLANC_COLUMBIA, InkDeviceType.MB_AUGMENTED_PAPER_PLUS);
        // Each int array becomes one stroke, as the stroke counts checked below show: the first
        // page gives one, the second two.
        pad.addPage(1_600_000_000_000L, new int[]{1000, 1000, 300, 1500, 1200, 400, 2000, 1500, 350});
        pad.addPage(1_600_000_100_000L, new int[]{500, 500, 300, 900, 900, 300}, new int[]{3000, 800, 200, 3500, 900, 250, 4000, 1000, 250});
        // a name given in the settings goes to the pad when it connects
        DevicePreferences devicePreferences = Preferences.getDevicePreferences(app());
        devicePreferences.setDeviceName("Renamed pad");
        // The changed flag is cleared once the name has been sent, which isDeviceNameChanged
        // checks at the end.
        devicePreferences.setDeviceNameChanged(true);
        Pads.startAppAndService();

        // every state of the service notification is seen: each main-looper task runs on its own
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A LinkedHashSet keeps each distinct text once, in the order first seen, so a failure
        // message shows the sequence.
        Set<String> texts = new LinkedHashSet<>();
        String completed = app().getString(R.string.note_transfer_completed_notification);
        long end = System.currentTimeMillis() + 20000;
        while (!texts.contains(completed)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When nothing is queued, a 5 ms sleep gives other threads time to post; exactly one
            // task runs before each read, so a text replaced by the very next task is still
            // captured.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            Notification shown = shadowOf(manager).getNotification(SmartpadService.NOTIFICATION_ID);
            if (shown != null) {
                texts.add(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
        }
        // progress is shown while the pages come (one state may be replaced before it is seen)
        assertTrue(texts.toString(), texts.contains(app().getString(R.string.note_transfer_progress_notification, 1, 2))
                || texts.contains(app().getString(R.string.note_transfer_progress_notification, 2, 2)));

        List<Note> notes = new ArrayList<>(Pads.storedNotes());
        // Sorted by creation time, index 0 is the first page added and index 1 the second.
        notes.sort(Comparator.comparingLong(Note::getCreationDate));
        assertEquals(2, notes.size());
        assertEquals(1_600_000_000_000L, notes.get(0).getCreationDate());
        assertEquals(1, DatabaseManager.getInstance(app()).getStrokes(notes.get(0)).size());
        assertEquals(2, DatabaseManager.getInstance(app()).getStrokes(notes.get(1)).size());
        // The pad keeps no pages after a transfer.
        assertEquals(0, pad.getPageCount());
        assertEquals("Renamed pad", pad.name);
        assertFalse(devicePreferences.isDeviceNameChanged());

        // the pad slept after the transfer; a page written meanwhile comes when its button wakes it
        Pads.waitFor(() -> ReflectionHelpers.getField(pad, "linked") == null); // the app let it go
        // The third page is added only after the app has let the pad go, so it arrives through the
        // button press and raises the count to three.
        pad.addPage(1_600_000_200_000L, new int[]{700, 700, 300, 800, 900, 300});
        pad.pressButton();
        Pads.waitFor(() -> pad.getPageCount() == 0);
        assertEquals(3, Pads.storedNotes().size());
    }

    @Test
    public void theServiceForgetsAPadThatAcceptedAnotherAppAndStops() throws Exception {
        Pads.satisfyPreconditions();
        StandInPad pad = Pads.pairedPad(DeviceType.MONT_BLANC_COLUMBIA, InkDeviceType.MB_AUGMENTED_PAPER_PLUS);
        // pad.accept gets a byte id before the service starts; the test then expects the paired
        // device to be dropped, the service to leave the foreground, and the stored application id
        // to be null.
        pad.accept(new byte[]{1, 2, 3, 4, 5, 6});
        pad.addPage(1_600_000_000_000L, new int[]{1000, 1000, 300, 1500, 1200, 400});
        SmartpadService service = Pads.startAppAndService();

        Pads.waitFor(() -> !Preferences.getDevicePreferences(app()).hasPairedDevice());
        Pads.waitFor(() -> shadowOf(service).isForegroundStopped());
        // The page stays on the pad, so nothing was transferred.
        assertEquals(1, pad.getPageCount());
        assertNull(Preferences.getAppPreferences(app()).getApplicationId());
    }
}
