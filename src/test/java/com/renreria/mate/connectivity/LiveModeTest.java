/*
 * Checks live mode: strokes a pad streams while LiveModeActivity is open are counted in
 * SmartpadServiceState, drawn on the ink surface and saved, either as new notes or added to a note
 * opened from its preview. Each test lets the transfer on connecting finish, records the note
 * count, presses the pad's button to start live mode, draws, and saves with the save button. The
 * renderer's bitmap is reached by reading private fields of the activity, its controller and the
 * renderer by reflection; stopService tears down after each test.
 */
package com.renreria.mate.connectivity;

import static com.renreria.mate.connectivity.Pads.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.LiveModeActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.PreviewActivity;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.edit.LiveModeRenderer;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.smartpad.clients.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(MateTestRunner.class)
public class LiveModeTest {

    private static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the object's own runtime class are found; one inherited from a
        // superclass makes getDeclaredField throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The inked pixels of what the live mode renderer last presented on the ink surface. */
    private static int inkedPixels(LiveModeActivity activity) throws Exception {
        // Follows liveModeController, strokeRenderer and viewLayer to the bitmap, copies all its
        // pixels and counts those with non-zero alpha; a fully transparent bitmap gives 0, as
        // expected before any stroke.
        Object renderer = field(field(activity, "liveModeController"), "strokeRenderer");
        Bitmap shown = (Bitmap) field(field(renderer, "viewLayer"), "bitmap");
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int inked = 0;
        for (int pixel : pixels) {
            inked += Color.alpha(pixel) > 0 ? 1 : 0;
        }
        return inked;
    }

    private static int liveStrokes() {
        List<?> strokes = SmartpadServiceState.INSTANCE.getLiveModeCurrentStrokes().getValue();
        // -1 when no stroke list has been published yet, so a wait for 0 or 1 strokes does not
        // pass on a null list.
        return strokes == null ? -1 : strokes.size();
    }

    @After
    public void stopService() {
        Pads.stopServiceAndPads();
    }

    @Test
    public void strokesStreamedByThePadShowAndAreSavedAsANote() throws Exception {
        Pads.satisfyPreconditions();
        StandInPad pad = Pads.pairedPad(DeviceType.MONT_BLANC_COLUMBIA, InkDeviceType.MB_AUGMENTED_PAPER_PLUS);
        Pads.startAppAndService();
        // Waits for the transfer started on connecting, so its notes are counted in notesBefore
        // and not taken for live notes.
        Pads.waitFor(() -> Preferences.getDevicePreferences(app()).getDeviceLastSyncTime() > 0);
        int notesBefore = Pads.storedNotes().size();
        // Notes created from this time on are the live ones checked at the end.
        long started = System.currentTimeMillis();

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The library asks for live mode, and the start it records builds the live mode activity.
        library.onLiveModeRequested();
        Intent liveMode = shadowOf(library).getNextStartedActivity();
        LiveModeActivity activity = Robolectric.buildActivity(LiveModeActivity.class, liveMode).setup().get();

        // the pad slept after the transfer: its button wakes it and live mode starts
        pad.pressButton();
        // Live mode counts as started once the activity's fragment back stack is empty.
        Pads.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // the host gives the ink surface
        TextureView texture = activity.findViewById(R.id.ink_view_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
        // The renderer is checked only after the surface has been handed over; until then nothing
        // is drawn, so the pixel count is 0.
        Pads.waitFor(() -> ((LiveModeRenderer) field(field(activity, "liveModeController"), "strokeRenderer")).isInitialized());
        assertEquals(0, inkedPixels(activity));
        // One draw call becomes one live stroke, as the wait below checks.
        assertTrue(pad.draw(2000, 2000, 500, 4000, 3000, 600, 6000, 5000, 600, 8000, 6000, 500, 8000, 6000, 0));
        Pads.waitFor(() -> liveStrokes() == 1);
        Pads.waitFor(() -> inkedPixels(activity) > 0);

        // the pad's button saves the page and starts a new one
        pad.pressButton();
        // The second press clears the live strokes and stores exactly one more note.
        Pads.waitFor(() -> liveStrokes() == 0);
        assertEquals(notesBefore + 1, Pads.storedNotes().size());
        assertTrue(pad.draw(3000, 3000, 500, 5000, 3000, 500, 7000, 3500, 0));
        Pads.waitFor(() -> liveStrokes() == 1);

        SingleClickListener.Companion.setLastClickTime(0); // past the double-click guard
        activity.findViewById(R.id.edit_note_btn_save).performClick();
        Pads.waitFor(activity::isFinishing);
        List<Note> notes = Pads.storedNotes();
        // Two new notes: the page saved by the button and the page saved by the save button, each
        // holding the single stroke drawn on it; only notes created after started are checked.
        assertEquals(notesBefore + 2, notes.size());
        for (Note note : notes) {
            if (note.getCreationDate() >= started) {
                assertEquals(1, DatabaseManager.getInstance(app()).getStrokes(note).size());
            }
        }
    }

    @Test
    public void strokesStreamedOnAPreviewedPageAreAddedToIt() throws Exception {
        Pads.satisfyPreconditions();
        StandInPad pad = Pads.pairedPad(DeviceType.MONT_BLANC_COLUMBIA, InkDeviceType.MB_AUGMENTED_PAPER_PLUS);
        // The page is added before the service starts, so the transfer turns it into the note that
        // is later previewed.
        pad.addPage(1_600_000_000_000L, new int[]{1000, 1000, 300, 1500, 1200, 400, 1800, 1300, 0});
        Pads.startAppAndService();
        Pads.waitFor(() -> Preferences.getDevicePreferences(app()).getDeviceLastSyncTime() > 0);
        int notesBefore = Pads.storedNotes().size();

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        NotesCollection collection = DatabaseManager.getInstance(app()).getCurrentCollection();
        int[] position = {0};
        // Each poll moves position one note forward until the note with the page's creation time
        // is found; a null note, not loaded yet, keeps the position and is polled again.
        Pads.waitFor(() -> {
            Note note = collection.getNote(position[0]);
            position[0] += note != null && note.getCreationDate() != 1_600_000_000_000L ? 1 : 0;
            return note != null && note.getCreationDate() == 1_600_000_000_000L;
        });
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(library, PreviewActivity.class).putExtra("currentNotePosition", position[0])).setup().get();
        // The preview gets the found position as its extra and asks to open that same note in live
        // mode.
        preview.onNoteOpenInLiveModeRequested(position[0]);
        LiveModeActivity activity = Robolectric.buildActivity(LiveModeActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        pad.pressButton();
        // Live mode on the previewed page starts with its one existing stroke, and the draw adds a
        // second.
        Pads.waitFor(() -> liveStrokes() == 1);
        assertTrue(pad.draw(3000, 3000, 500, 5000, 3000, 500, 7000, 3500, 0));
        Pads.waitFor(() -> liveStrokes() == 2);

        SingleClickListener.Companion.setLastClickTime(0); // past the double-click guard
        activity.findViewById(R.id.edit_note_btn_save).performClick();
        Pads.waitFor(activity::isFinishing);
        List<Note> notes = Pads.storedNotes();
        // No note is added: the note with the page's creation time now holds both strokes.
        assertEquals(notesBefore, notes.size());
        for (Note note : notes) {
            if (note.getCreationDate() == 1_600_000_000_000L) {
                assertEquals(2, DatabaseManager.getInstance(app()).getStrokes(note).size());
            }
        }
    }
}
