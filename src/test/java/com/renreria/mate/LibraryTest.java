package com.renreria.mate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cloud.core.CloudSingletons;
import com.renreria.cloud.manager.RenreriaCloud;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.NimbusCloudDatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.SingleClickListener;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(MateTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

    @After
    public void leaveTheApp() {
        leave();
    }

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

    private static int drawn;

    /** A note as the editor saves it: one layer holding `strokes` horizontal strokes, stored through DatabaseManager. */
    static Note putNote(long created, int strokes) {
        return putNote(created, strokes, 0);
    }

    static Note putNote(long created, int strokes, int orientation) {
        Note note = new Note(created, orientation, 592, 864, MateConfiguration.getAppStream());
        note.setTemplateId("__blank__");
        Layer layer = new Layer(note, created);
        note.addLayer(layer);
        for (int s = 0; s < strokes; s++) {
            float y = 40 + 20 * (drawn++ % 30); // every stroke differs: the store keeps stroke data by content
            float[] xyw = {50, y, 2, 50, y, 2, 150, y + 10, 3, 250, y, 3, 350, y + 5, 2, 350, y + 5, 2};
            layer.addStroke(new StrokeBuilder().setParent(layer).setBlendMode(BlendMode.BLENDMODE_NORMAL).setColor(0xff000000).setWidth(Float.NaN)
                    .setStride(3).setPoints(FloatBuffer.wrap(xyw)).setPointsSize(xyw.length).build());
        }
        AtomicBoolean saved = new AtomicBoolean();
        DatabaseManager.getInstance(app()).addNote(note, (result, ok) -> saved.set(ok));
        await(saved::get);
        shadowOf(Looper.getMainLooper()).idle(); // the list hears of it before anything else runs
        return note;
    }

    private static final List<ActivityController<? extends ComponentActivity>> opened = new ArrayList<>();

    /** Starts the activity as Android does for this intent. */
    static <T extends ComponentActivity> T open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The user leaves the app: Android ends its screens, newest first. */
    static void leave() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends ComponentActivity> screen = opened.get(i);
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (state != Lifecycle.State.DESTROYED) screen.destroy();
        }
        opened.clear();
    }

    /** Launcher route with onboarding done, then the library it starts, with its list loaded. */
    static LibraryActivity openLibrary() {
        // Robolectric's native graphics now and then abort ("Class not found: java/nio/...") when a
        // renderer first reaches its JNI buffer constants off the test thread: reach them here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        AppPreferences preferences = Preferences.getAppPreferences(app());
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LauncherActivity.class.getName());
        open(LauncherActivity.class, launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LibraryActivity library = open(LibraryActivity.class, started(LibraryActivity.class));
        await(() -> libraryList(library) != null && libraryList(library).getAdapter() != null);
        return library;
    }

    /** The intent of the last activity of this class started so far. */
    static Intent started(Class<?> activity) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found = i;
        }
        assertNotNull(activity.getName() + " not started", found);
        return found;
    }

    static RecyclerView libraryList(LibraryActivity library) {
        return library.findViewById(R.id.rv_library);
    }

    /** Ids of the notes the library's list shows, in list order. */
    static List<String> listedIds(LibraryActivity library) {
        LibraryRecyclerViewAdapter adapter = (LibraryRecyclerViewAdapter) libraryList(library).getAdapter();
        List<String> ids = new ArrayList<>();
        for (LibraryNote n : adapter.getNotes()) if (!n.isHeader()) ids.add(n.getNote().getIdentifier());
        return ids;
    }

    /** A tap as the user makes it: after the app's double-tap guards have run out. */
    static void click(View view) {
        SingleClickListener.Companion.setLastClickTime(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row with this id in the dialog shown last (menus, alerts, custom dialogs). */
    static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        click(dialog.getWindow().getDecorView().findViewById(id));
    }

    /** Taps the thumbnail of a listed note. */
    static void tapNote(LibraryActivity library, Note note) {
        tapNote(libraryList(library), note);
    }

    static void tapNote(RecyclerView list, Note note) {
        click(shownItem(list, note).findViewById(R.id.img_file_thumb));
    }

    /** The list's item of this note, scrolled into view, once its thumbnail is there. */
    static View shownItem(RecyclerView list, Note note) {
        int position = -1;
        List<LibraryNote> notes = ((LibraryRecyclerViewAdapter) list.getAdapter()).getNotes();
        for (int i = 0; i < notes.size(); i++) {
            if (!notes.get(i).isHeader() && notes.get(i).getNote().getIdentifier().equals(note.getIdentifier())) position = i;
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        await(() -> item.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return item;
    }

    /** How many dark pixels the item's thumbnail shows. */
    static int darkPixels(View item) {
        ImageView view = item.findViewById(R.id.img_file_thumb);
        await(() -> view.getDrawable() != null);
        Drawable thumb = view.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        thumb.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        thumb.draw(new Canvas(bitmap));
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 300) dark++;
            }
        }
        return dark;
    }

    /** Overflow > Select, then a tap on each note. */
    static void select(LibraryActivity library, Note... notes) {
        click(library.findViewById(R.id.library_toolbar_main).findViewById(R.id.btn_overflow));
        clickInDialog(R.id.library_overflow_menu_select);
        for (Note n : notes) tapNote(library, n);
    }

    /** The notes the store holds now, read back through the app's loader. */
    static List<Note> storedNotes() {
        List<Note> notes = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        DatabaseManager.getInstance(app()).loadNotes(result -> {
            notes.addAll(result);
            done.set(true);
        });
        await(done::get);
        return notes;
    }

    static List<String> storedIds() {
        List<String> ids = new ArrayList<>();
        for (Note n : storedNotes()) ids.add(n.getIdentifier());
        return ids;
    }

    static Note stored(Note note) {
        for (Note n : storedNotes()) if (n.getIdentifier().equals(note.getIdentifier())) return n;
        return null;
    }

    /** The stored notes that are not among those given. */
    static List<String> storedBut(List<String> ids) {
        List<String> added = storedIds();
        added.removeAll(ids);
        return added;
    }

    static List<String> ids(Note... notes) {
        List<String> ids = new ArrayList<>();
        for (Note n : notes) ids.add(n.getIdentifier());
        return ids;
    }

    /** The library dialog this launch shows, or null. */
    static DialogType dialogShown(LibraryActivity library) {
        LibraryDialogFragment shown = (LibraryDialogFragment) library.getSupportFragmentManager().findFragmentByTag(LibraryDialogFragment.class.getName());
        return shown != null && shown.getDialog().isShowing() ? shown.getType() : null;
    }

    @Test
    public void launchesShowWhatsNewFirstAndLedTipsOnTheThird() { // runs first: name order
        LibraryActivity first = openLibrary();
        List<DialogType> shown = new ArrayList<>(Arrays.asList(dialogShown(first)));
        clickInDialog(R.id.btn_whats_new_promo); // "Got it" closes the promo
        assertEquals(null, dialogShown(first));
        for (int launch = 1; launch < 4; launch++) shown.add(dialogShown(openLibrary()));
        assertEquals(Arrays.asList(DialogType.WHATS_NEW_PROMO, null, DialogType.LED_TIPS, null), shown);
    }

    @Test
    public void libraryListsStoredNotesAndDeletesTheSelected() {
        Note a = putNote(1_600_000_000_000L, 2), b = putNote(1_600_100_000_000L, 1), c = putNote(1_600_200_000_000L, 0);
        LibraryActivity library = openLibrary();
        // an unpaired user's device button shows its first state (not paired), where pairing starts
        assertNotNull(library.findViewById(R.id.btn_device_state).getBackground());
        await(() -> listedIds(library).size() == 3);
        assertEquals(ids(a, b, c), listedIds(library));
        // the thumbnails show the ink: a has strokes, c none
        assertTrue(darkPixels(shownItem(libraryList(library), a)) > darkPixels(shownItem(libraryList(library), c)));

        select(library, b);
        click(library.findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> listedIds(library).size() == 2);
        assertEquals(ids(a, c), listedIds(library));
        assertEquals(ids(a, c), storedIds());

        // the last notes go: the list lays out with no rows and the library shows its empty state
        select(library, a, c);
        click(library.findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> listedIds(library).isEmpty());
        libraryList(library).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(library.findViewById(R.id.btn_create_note).isShown());
        assertEquals(ids(), storedIds());
    }

    /** The process ends (its store is closed, the singletons that hold it go) and the app starts again. */
    private static void restart() {
        Object store = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(CloudSingletons.class, "cloudStorageInstance"), "cloudDB"), "localPersistence");
        ReflectionHelpers.callInstanceMethod(store, "close");
        ReflectionHelpers.setStaticField(RenreriaCloud.class, "instance", null);
        ReflectionHelpers.setStaticField(CloudSingletons.class, "cloudStorageInstance", null);
        ReflectionHelpers.setStaticField(NimbusCloudDatabaseManager.class, "instance", null);
        ReflectionHelpers.callInstanceMethod(app(), "initializeCloudManager");
    }

    @Test
    public void storedNotesSurviveARestart() {
        restart(); // the store is opened in this test's files
        Note a = putNote(1_600_000_000_000L, 2);
        restart();
        assertEquals(ids(a), storedIds());
        Note back = DatabaseManager.getInstance(app()).loadFullNote(stored(a));
        assertEquals(2, back.getLayers().get(0).getStrokes().size());
    }
}
