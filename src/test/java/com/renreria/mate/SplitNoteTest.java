/*
 * Drives the split-note flow: a note seeded through LibraryTest's helpers is opened in preview,
 * the overflow menu's split entry starts SplitNoteActivity, and the stored notes are checked
 * afterwards. One test drags the split bar, zooms and pans the page, confirms, and expects the
 * original replaced by two halves that the library also lists. The other expects a one-stroke note
 * to be refused with a cancelled result and left unchanged. LibraryTest's leave runs after each
 * test.
 */
package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static com.renreria.mate.PreviewTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.view.ZoomPanImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

@RunWith(MateTestRunner.class)
public class SplitNoteTest {

    @After
    public void leaveTheApp() {
        leave();
    }

    /** A drag of the split bar's thumb to the fraction of its width. */
    static void dragTo(SeekBar bar, float fraction) {
        // Thumb position in view pixels: left padding plus the fraction of the track. With width
        // 500, padding 20 on each side and fraction 0.5: 20 + 0.5 * 460 = 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        // Down, move and up all share down time t and the same x, so the bar takes its progress
        // from that one point.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
        }
        // Runs 200 ms of main-looper time so work posted by the bar's listeners is done before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static int strokes(String noteId) {
        // Reads the note back from the database, so the count reflects stored strokes rather than
        // an in-memory Note.
        Note note = DatabaseManager.getInstance(app()).findNoteById(noteId);
        return DatabaseManager.getInstance(app()).getStrokes(note).size();
    }

    @Test
    public void splitGivesTwoNotes() {
        // The later assertions expect two strokes in each half, which together account for this
        // note's 4.
        Note a = putNote(1_600_000_000_000L, 4);
        // Ids taken before the split, so storedBut(before) yields only the notes the split
        // creates.
        List<String> before = storedIds();
        LibraryActivity library = openLibrary();
        PreviewActivity preview = openPreview(library, a);
        click(preview.findViewById(R.id.btn_overflow));
        clickInDialog(R.id.preview_overflow_menu_split);
        SplitNoteActivity split = open(SplitNoteActivity.class, started(SplitNoteActivity.class));
        SeekBar bar = split.findViewById(R.id.split_bar);
        // Waits for the bar to get a nonzero range; a drag before that would land on an empty
        // range.
        await(() -> bar.getMax() > 0);

        dragTo(bar, 0.5f);
        assertTrue(split.findViewById(R.id.btn_overflow).isEnabled());

        // zoomed in by a double tap, a slow drag upward (5 px a step) moves the page up
        ZoomPanImageView page = split.findViewById(R.id.split_note_stroke_rendering_view_group);
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at one point, each lifted 50 ms after its down, make a double tap,
        // which is expected to zoom to scale 2.
        for (long tap : new long[]{t, t + 100}) {
            page.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, x, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // 500 ms of looper time lets the zoom settle before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2f, page.getScale(), 0.01f);
        float top = page.getTransformedBounds().top;
        t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 5 px, 16 ms apart, carry the finger 50 px up; the up at y - 50 matches the
        // last move, so the page top should rise by 50 within 1 px.
        for (int step = 1; step <= 10; step++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * step, MotionEvent.ACTION_MOVE, x, y - 5 * step, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 50, 0));
        assertEquals(top - 50, page.getTransformedBounds().top, 1f);
        click(split.findViewById(R.id.btn_overflow));
        // The activity finishes by itself once the split is done, after which its result code is
        // read.
        await(split::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(split).getResultCode());

        List<String> halves = storedBut(before);
        assertEquals(2, halves.size());
        // The split note's own id is no longer stored: it is replaced, not kept beside the halves.
        assertFalse(storedIds().contains(a.getIdentifier()));
        assertEquals(2, strokes(halves.get(0)));
        assertEquals(2, strokes(halves.get(1)));
        // Compared as sets because the library's listing order need not match the store's.
        assertEquals(new HashSet<>(storedIds()), new HashSet<>(listedIds(library)));
    }

    @Test
    public void aNoteOfOneStrokeIsNotSplit() {
        Note a = putNote(1_600_300_000_000L, 1);
        PreviewActivity preview = openPreview(openLibrary(), a);
        click(preview.findViewById(R.id.btn_overflow));
        clickInDialog(R.id.preview_overflow_menu_split);
        SplitNoteActivity split = open(SplitNoteActivity.class, started(SplitNoteActivity.class));
        // Answers the dialog shown for a note with too few strokes to split.
        clickInDialog(R.id.btn_yes); // "not enough strokes"
        assertTrue(split.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(split).getResultCode());
        // The refused note still has its single stroke.
        assertEquals(1, strokes(a.getIdentifier()));
    }
}
