/*
 * Drives the note editor along the paths the app itself takes. The launcher opens the library, and
 * the library's new-page button or a built edit intent starts the editor. Strokes go in as stylus
 * touch events on the ink view. After any input, settle waits on the editor's render thread, whose
 * executor is reached by reflection through the static editor that open records, so settling
 * always concerns the editor opened last. Results are read from the editor's current layer, from
 * its result intent and from the database.
 */
package com.renreria.mate.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewGroup;

import com.renreria.mate.EditNoteActivity;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.adapter.NotesCollection;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.colors.ColorToolsRepository;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.StrokeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Create and edit a note in EditNoteActivity, started from the library as the app starts it. */
@RunWith(MateTestRunner.class)
public class EditNoteActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * idleFor advances the main looper's fake clock and runs whatever falls due; little real time
     * is spent.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Polls for up to 10 s, idling the main looper between checks. */
    static void await(BooleanSupplier condition) {
        // The deadline is in real time, while each idle advances the looper by 50 ms, so delays
        // the app schedules pass much faster than 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(50);
        }
    }

    /**
     * Set by open and read by settle; it stays null until an editor is opened.
     */
    private static EditNoteActivity current;

    /** Waits until the editor's render thread has run what the input queued on it (and what that queued in turn). */
    static void settle() {
        // Two rounds: the first latch task is queued behind the input's work, and the second
        // behind what that work queued in turn. The idle after each round lets main-thread
        // callbacks from the render thread run.
        for (int round = 0; round < 2; round++) {
            Object renderer = ReflectionHelpers.getField(current, "strokeRenderer");
            CountDownLatch done = new CountDownLatch(1);
            // With no renderer yet there is nothing to wait for, so the latch is released at once.
            if (renderer != null) ((WillRendererExecutor) ReflectionHelpers.getField(renderer, "executor")).submitTask(done::countDown);
            else done.countDown();
            // await idles the main looper between checks, so main-thread work keeps moving while
            // the render thread catches up.
            await(() -> done.getCount() == 0);
            idle(100);
        }
    }

    static LibraryActivity openLibrary() {
        AppPreferences preferences = Preferences.getAppPreferences(app());
        // These flags make the launcher take the path of an app that is already set up.
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LauncherActivity.class.getName())).setup();
        // 600 ms of looper time lets the launcher start its next activity, which is then built
        // from the recorded intent.
        idle(600);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        idle(500);
        return library;
    }

    /**
     * The editor the intent starts, once its note is loaded and drawn. The host gives a TextureView its SurfaceTexture
     * when it first draws shown, which Robolectric never does: the hook hands one to the view's listener then.
     */
    static EditNoteActivity open(Intent intent) {
        // Only create runs here: the pre-draw hook needs the views to exist and must be in place
        // before the activity is shown.
        ActivityController<EditNoteActivity> controller = Robolectric.buildActivity(EditNoteActivity.class, intent).create();
        EditNoteActivity editor = controller.get();
        current = editor;
        TextureView texture = editor.findViewById(R.id.ink_view_texture);
        texture.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The hook waits for both the editor's listener and the view being on show;
                // removing itself first hands the surface over only once.
                if (texture.getSurfaceTextureListener() != null && texture.isShown()) {
                    texture.getViewTreeObserver().removeOnPreDrawListener(this);
                    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), texture.getWidth(), texture.getHeight());
                }
                // Returning true lets the draw go ahead.
                return true;
            }
        });
        controller.start().postCreate(null).resume().visible();
        // The progress dialog is cleared once the note has loaded, so null marks the editor as
        // ready.
        await(() -> editor.getProgressDialog() == null);
        return editor;
    }

    /** A new note from the library's add button. */
    static EditNoteActivity newNote() {
        LibraryActivity library = openLibrary();
        // Clears the click guard so the add button's click is not swallowed.
        pause();
        library.findViewById(R.id.tv_new_blankpage).performClick();
        idle(100);
        return open(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * The full form of obtain is used so the single pointer is marked as a stylus, with id 0 and
     * pressure 0.5. Every event of a stroke shares the gesture's down time. Each event is recycled
     * after dispatch.
     */
    static void touch(View view, int action, float x, float y, long down) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 0.5f;
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A pen stroke on the ink view through the points x, y, x, y, ..., ten samples a segment. */
    static void draw(EditNoteActivity editor, float... xy) {
        View ink = editor.editNoteView.getInkView();
        long down = SystemClock.uptimeMillis();
        touch(ink, MotionEvent.ACTION_DOWN, xy[0], xy[1], down);
        // Each segment is split into tenths; for (60,100) to (200,140) the moves go to (74,104),
        // (88,108) and on to (200,140). A stroke through n points sends 10 times (n minus 1)
        // moves.
        for (int k = 2; k < xy.length; k += 2) {
            for (int i = 1; i <= 10; i++) {
                // A 5 ms real sleep between samples gives each event a later event time.
                SystemClock.sleep(5);
                touch(ink, MotionEvent.ACTION_MOVE, xy[k - 2] + (xy[k] - xy[k - 2]) * i / 10, xy[k - 1] + (xy[k + 1] - xy[k - 1]) * i / 10, down);
            }
        }
        touch(ink, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], down);
        settle();
    }

    /** A long press on the ink view; returns the menu it opens. */
    static Dialog longPress(EditNoteActivity editor, float x, float y) {
        View ink = editor.editNoteView.getInkView();
        long down = SystemClock.uptimeMillis();
        touch(ink, MotionEvent.ACTION_DOWN, x, y, down);
        // 700 ms of looper time pass with the pointer down, longer than Android's default
        // long-press timeout.
        idle(700);
        touch(ink, MotionEvent.ACTION_UP, x, y, down);
        settle();
        // If no menu opened, this returns whatever dialog was shown last, or null.
        return ShadowDialog.getLatestDialog();
    }

    /** The user waits past the toolbar's 500 ms single-click guard. */
    static void pause() {
        // A last click time of 0 makes the guard treat the previous click as long past.
        SingleClickListener.Companion.setLastClickTime(0);
    }

    static void tap(EditNoteActivity editor, int id) {
        pause();
        editor.findViewById(id).performClick();
        settle();
    }

    static List<Stroke> strokes(EditNoteActivity editor) {
        return editor.getLayerManipulator().getCurrentLayerStrokes();
    }

    /** The strokes the store holds for the note. */
    static List<Stroke> stored(String noteId) {
        DatabaseManager db = DatabaseManager.getInstance(app());
        // The strokes are read back through the database, not the editor, so this shows what was
        // actually stored.
        return StrokeUtils.getStrokesFromNote(db.loadFullNote(db.findNoteById(noteId)), db);
    }

    /** The intent the preview builds to edit a library note. */
    static Intent editIntent(String noteId) {
        NotesCollection notes = DatabaseManager.getInstance(app()).getCurrentCollection();
        // Like the preview, it passes the note's position in the current collection, derived from
        // its index.
        return new Intent(app(), EditNoteActivity.class).putExtra("currentNotePos", notes.getPosition(notes.findNoteIndexById(noteId)));
    }

    /** Taps save; returns the result the editor finishes with. */
    static Intent save(EditNoteActivity editor) {
        tap(editor, R.id.edit_note_btn_save);
        // The editor finishes after saving, and its result intent carries the note id.
        await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    static float[] points(Stroke stroke) {
        float[] p = new float[stroke.getSize()];
        // The points buffer's data starts at its current position; absolute gets copy getSize
        // values without moving that position.
        for (int i = 0; i < p.length; i++) p[i] = stroke.getPoints().get(stroke.getPoints().position() + i);
        return p;
    }

    @Test
    public void newNoteDrawnAndSavedIsStoredWithItsStrokesWhenReopened() {
        EditNoteActivity editor = newNote();
        draw(editor, 60, 100, 200, 140);
        draw(editor, 60, 200, 150, 260, 250, 200);
        // The points are copied before saving so they can be compared with the reopened note,
        // within 0.01 each.
        float[] drawn = points(strokes(editor).get(1));
        String id = save(editor).getStringExtra("currentNoteId");

        EditNoteActivity reopened = open(editIntent(id));
        assertEquals(2, strokes(reopened).size());
        float[] back = points(strokes(reopened).get(1));
        assertEquals(drawn.length, back.length);
        for (int i = 0; i < drawn.length; i++) assertEquals(drawn[i], back[i], 0.01f);
    }

    @Test
    public void undoRemovesTheLastStrokeAndRedoBringsItBack() {
        EditNoteActivity editor = newNote();
        draw(editor, 60, 100, 200, 140);
        draw(editor, 60, 200, 250, 200);
        Stroke last = strokes(editor).get(1);
        tap(editor, R.id.edit_note_btn_undo);
        assertEquals(1, strokes(editor).size());
        assertFalse(strokes(editor).contains(last));
        tap(editor, R.id.edit_note_btn_redo);
        // Redo brings back the same stroke object, at index 1 again.
        assertEquals(List.of(last), strokes(editor).subList(1, 2));
    }

    @Test
    public void lassoSelectionCopiedAndPastedAddsTheStrokes() {
        EditNoteActivity editor = newNote();
        draw(editor, 80, 100, 200, 120);
        RectF original = new RectF(strokes(editor).get(0).getBounds());
        tap(editor, R.id.edit_note_btn_selection);
        // The selection path is a closed rectangle from (60,80) to (230,150), enclosing the stroke
        // drawn from (80,100) to (200,120). The long press at (140,110) falls inside it.
        draw(editor, 60, 80, 230, 80, 230, 150, 60, 150, 60, 80);
        longPress(editor, 140, 110).findViewById(R.id.context_menu_item_copy).performClick();
        tap(editor, R.id.edit_note_btn_pen);
        // (150,300) lies well below the original stroke, so the pasted copy's centre must fall
        // below the original's bottom, at about 120, while keeping its width within 1.
        Dialog pasteMenu = longPress(editor, 150, 300);
        pause();
        pasteMenu.findViewById(R.id.context_menu_item_paste).performClick();
        settle();
        String id = save(editor).getStringExtra("currentNoteId");

        List<Stroke> saved = stored(id);
        assertEquals(2, saved.size());
        RectF pasted = saved.get(1).getBounds();
        assertEquals(original.width(), pasted.width(), 1);
        assertTrue(pasted.centerY() > original.bottom);
    }

    /** A new note's selection copied to a new page saves the note as it is, with no save-or-discard question. */
    @Test
    public void newNoteSelectionCopiedToANewPageSavesBothWithoutAsking() {
        EditNoteActivity editor = newNote();
        NotesCollection notes = DatabaseManager.getInstance(app()).getCurrentCollection();
        // Taken before the copy, which is expected to add exactly one note.
        int count = notes.getNotesCount();
        draw(editor, 80, 100, 200, 120);
        tap(editor, R.id.edit_note_btn_selection);
        draw(editor, 60, 80, 230, 80, 230, 150, 60, 150, 60, 80);
        longPress(editor, 140, 110).findViewById(R.id.context_menu_item_copy_as_new).performClick();
        await(editor::isFinishing);

        Intent result = shadowOf(editor).getResultIntent();
        assertTrue(result.getBooleanExtra(EditNoteActivity.DUPLICATE_TO_NEW_PAGE, false));
        // Only the drawn stroke is stored; the selection path is not kept as a stroke.
        assertEquals(1, stored(result.getStringExtra("currentNoteId")).size());
        assertEquals(count + 1, notes.getNotesCount());
    }

    @Test
    public void colourPickedInThePaletteIsTheColourOfTheNextStroke() {
        EditNoteActivity editor = newNote();
        draw(editor, 60, 100, 200, 140);
        int before = strokes(editor).get(0).getColor();
        List<Integer> palette = new ColorToolsRepository(app()).getDefaultColorsRgb();
        // Uses palette entry 2 unless it equals the colour the first stroke was drawn with, then
        // entry 3, so the change can be seen.
        int index = palette.get(2) != before ? 2 : 3;
        tap(editor, R.id.edit_note_btn_color);
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.colorsMenuToolgrid);
        // The grid child at index is taken to be the palette entry at the same index.
        grid.getChildAt(index).performClick();
        settle();
        draw(editor, 60, 200, 250, 200);
        assertEquals(before, strokes(editor).get(0).getColor());
        assertEquals((int) palette.get(index), strokes(editor).get(1).getColor());
    }

    @Test
    public void defaultTemplateIsThePageBackground() {
        // The default template is set before the note is created, so the new page starts with it.
        Preferences.getAppPreferences(app()).setDefaultTemplate("__lined__");
        EditNoteActivity editor = newNote();
        // The page's middle column: white paper crossed by the template's lines.
        await(() -> {
            Bitmap page = editor.editNoteView.getInkView().getPathRenderingView().getLowerBitmap();
            int lines = 0, paper = 0;
            // One pixel column through the middle is scanned: an opaque pixel with red below 200
            // counts as line, and red above 240 as paper. It passes with more than 5 line pixels
            // and paper over half the height, for example over 400 pixels on an 800 px page.
            for (int y = 0; y < page.getHeight(); y++) {
                int pixel = page.getPixel(page.getWidth() / 2, y);
                if (Color.alpha(pixel) == 255 && Color.red(pixel) < 200) lines++;
                if (Color.red(pixel) > 240) paper++;
            }
            return lines > 5 && paper > page.getHeight() / 2;
        });
    }
}
