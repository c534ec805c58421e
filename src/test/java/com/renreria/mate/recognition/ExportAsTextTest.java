/*
 * Exercises export as text twice, once through the screens and once at the stroke conversion
 * alone. putNote saves a note with the three fixed strokes and waits for the save callback.
 * openPreview goes from the launcher to the library, finds that note's row, taps its thumbnail and
 * builds the preview. The first test picks export as text from the share menu and expects the
 * export screen to close cancelled. The second reloads the saved strokes and compares their
 * pointer events in order.
 */
package com.renreria.mate.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravetec.montblanchub.recognition.conversion.PointerEventConverterKt;
import com.bravetec.montblanchub.recognition.drawing.model.IInkStroke;
import com.myscript.iink.PointerEvent;
import com.myscript.iink.PointerEventType;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.PreviewActivity;
import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.OrientationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Export as text: the app's path up to the recognition engine, which refuses the certificate it holds. */
@RunWith(MateTestRunner.class)
public class ExportAsTextTest {

    // x, y, width per point, as the editor saves them
    static final float[][] STROKES = {{60, 80, 2, 120, 90, 3, 200, 85, 3, 260, 70, 2}, {300, 400, 4, 310, 480, 4}, {320, 380, 4}}; // the last is a dot

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Polls for up to 10 s, idling the main looper between checks. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Resets the double-click guard's last click time and lets 600 ms of looper time pass so the
     * guard lets this click through; assertTrue fails when the view has no click listener, and the
     * idle afterwards runs what the click posted.
     */
    static void click(View view) {
        SingleClickListener.Companion.setLastClickTime(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the whole queue of started activities and keeps the last intent for the class;
     * intents with no component are skipped, and the test fails naming the class when none
     * matched.
     */
    static Intent started(Class<?> activity) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found = i;
        }
        assertNotNull(activity.getName() + " not started", found);
        return found;
    }

    /** A note as the editor saves it, stored through DatabaseManager. */
    static Note putNote(long created) {
        Note note = new Note(created, 0, 592, 864, MateConfiguration.getAppStream());
        note.setTemplateId("__blank__");
        Layer layer = new Layer(note, created);
        note.addLayer(layer);
        // Each stroke wraps its own copy, so nothing written through the buffer can change
        // STROKES, which the second test uses as its expected values.
        for (float[] xyw : STROKES) {
            layer.addStroke(new StrokeBuilder().setParent(layer).setBlendMode(BlendMode.BLENDMODE_NORMAL).setColor(0xff000000).setWidth(Float.NaN)
                    .setStride(3).setPoints(FloatBuffer.wrap(xyw.clone())).setPointsSize(xyw.length).build());
        }
        // The save reports through a callback, so its flag is held in an AtomicBoolean that await
        // polls; a save that reports false leaves it unset, and the wait times out after 10 s.
        AtomicBoolean saved = new AtomicBoolean();
        DatabaseManager.getInstance(app()).addNote(note, (result, ok) -> saved.set(ok));
        await(saved::get);
        return note;
    }

    /** Launcher route into the library, then a tap on the note's thumbnail: its preview. */
    static PreviewActivity openPreview(Note note) {
        // Robolectric's native graphics reach their JNI buffer constants here first (see LibraryTest.openLibrary).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // Terms, onboarding and content migration are marked done; started() below then asserts
        // that the launcher started the library.
        AppPreferences preferences = Preferences.getAppPreferences(app());
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LauncherActivity.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, started(LibraryActivity.class)).setup().get();
        RecyclerView list = library.findViewById(R.id.rv_library);
        // A one-element array gives the lambda a slot it can write; the last row matching the
        // note's identifier wins, and -1 keeps await polling.
        int[] position = {-1};
        await(() -> {
            List<LibraryNote> notes = list.getAdapter() == null ? Collections.emptyList() : ((LibraryRecyclerViewAdapter) list.getAdapter()).getNotes();
            for (int i = 0; i < notes.size(); i++) if (!notes.get(i).isHeader() && notes.get(i).getNote().getIdentifier().equals(note.getIdentifier())) position[0] = i;
            return position[0] >= 0;
        });
        // Scrolling and idling get the row bound, since findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        list.scrollToPosition(position[0]);
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.findViewHolderForAdapterPosition(position[0]).itemView;
        // The thumbnail is tapped only once the row's progress indicator is no longer visible.
        await(() -> item.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        click(item.findViewById(R.id.img_file_thumb));
        return Robolectric.buildActivity(PreviewActivity.class, started(PreviewActivity.class)).setup().get();
    }

    @Test
    public void previewExportAsTextEndsInTheErrorPathOfTheRefusedEngine() {
        Note note = putNote(1_600_000_000_000L);
        PreviewActivity preview = openPreview(note);
        // The launcher put the default recognizers from the assets where the engine looks first.
        for (String f : new String[]{"conf/en_US.conf", "resources/en_US/en_US-ak-cur.res", "resources/en_US/en_US-lk-text.res"}) {
            assertTrue(f, new File(app().getFilesDir(), "default-recognizers/" + f).isFile());
        }
        // Share opens a menu shown as a dialog fragment; the loop takes the export item from
        // whichever dialog is showing.
        click(preview.findViewById(R.id.btn_share));
        View item = null;
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                item = ((DialogFragment) f).getDialog().findViewById(R.id.library_overflow_menu_export_as_text);
            }
        }
        click(item);
        Intent request = started(ExportAsTextActivity.class);
        // The request must carry exactly this note's identifier and no other.
        assertEquals(Collections.singletonList(note.getIdentifier()), request.getStringArrayListExtra(ExportAsTextActivity.EXTRA_NOTE_IDS));

        ExportAsTextActivity export = Robolectric.buildActivity(ExportAsTextActivity.class, request).setup().get();
        // The engine refuses the certificate: recognition fails, the progress goes and the screen closes as cancelled.
        await(export::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(export).getResultCode());
        assertEquals(View.GONE, export.findViewById(R.id.export_as_text_progress).getVisibility());
        assertEquals(View.GONE, export.findViewById(R.id.export_as_text_recognized_text).getVisibility());
        // The preview takes the cancelled result and shares nothing.
        shadowOf(preview).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // started() emptied the queue earlier, so null here means nothing was started after the
        // cancelled result arrived.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void strokesOfANoteBecomePointerEventsInOrder() {
        Note note = putNote(1_600_100_000_000L);
        // As ExportAsTextController hands the stored strokes to InkToTextConverter, which converts them.
        DatabaseManager db = DatabaseManager.getInstance(app());
        List<IInkStroke> strokes = new ArrayList<>();
        // Finds the note by identifier, loads it in full and reads its strokes as they come back
        // from storage.
        for (Stroke s : db.getStrokes(db.loadFullNote(db.findNoteById(note.getIdentifier())))) {
            // duplicate() gives the stroke its own position and limit, so reading it leaves the
            // stored buffer alone; the last argument is where the last point starts, e.g. 12 - 3 =
            // 9 for the first stroke and 3 - 3 = 0 for the dot.
            strokes.add(new IInkStroke(s.getPoints().duplicate(), s.getStride(), s.getPoints().limit() - s.getStride()));
        }
        Matrix transformation = new Matrix();
        // Fills the matrix for this note's orientation and size; the expected values below are the
        // raw points, so the test needs this transformation to leave every position unchanged
        // after rounding.
        OrientationUtils.getNoteTransformation(note.getOrientation(), note.getWidthDP(), note.getHeightDP(), transformation);
        PointerEvent[] events = PointerEventConverterKt.convertToPointerEvents(strokes, transformation);

        List<String> expected = new ArrayList<>(), actual = new ArrayList<>();
        for (float[] xyw : STROKES) {
            for (int i = 0; i < xyw.length; i += 3) {
                // Within a stroke the first point goes DOWN, the last UP and the rest MOVE, so the
                // two-point stroke gives DOWN then UP.
                PointerEventType type = i == 0 ? PointerEventType.DOWN : i == xyw.length - 3 ? PointerEventType.UP : PointerEventType.MOVE;
                expected.add(type + " " + xyw[i] + "," + xyw[i + 1]);
                // A one-point stroke gets DOWN from i == 0, so its UP is added here.
                if (xyw.length == 3) expected.add(PointerEventType.UP + " " + xyw[i] + "," + xyw[i + 1]); // a dot goes down and up
            }
        }
        // Positions are rounded and printed with ".0" to match how the whole-number floats in
        // STROKES print, e.g. 60.0.
        for (PointerEvent e : events) actual.add(e.eventType + " " + Math.round(e.x) + ".0," + Math.round(e.y) + ".0");
        assertEquals(expected, actual);
    }
}
