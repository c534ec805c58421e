package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.view.PreviewView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashSet;

@RunWith(MateTestRunner.class)
public class PreviewTest {

    @After
    public void leaveTheApp() {
        leave();
    }

    /** Taps the note in the library and starts the preview with the intent the library sends. */
    static PreviewActivity openPreview(LibraryActivity library, Note note) {
        tapNote(library, note);
        return open(PreviewActivity.class, started(PreviewActivity.class));
    }

    static Note shownNote(PreviewActivity preview) {
        PreviewView view = preview.findViewById(R.id.view_preview);
        return ((PreviewPagerAdapter) view.getNotesViewPager().getAdapter()).getNoteForPosition(view.getCurrentPage());
    }

    @Test
    public void previewShowsTheChosenNoteAndDeletesIt() {
        Note a = putNote(1_600_000_000_000L, 1), b = putNote(1_600_100_000_000L, 2), c = putNote(1_600_200_000_000L, 1);
        LibraryActivity library = openLibrary();
        PreviewActivity preview = openPreview(library, b);
        assertEquals(b.getIdentifier(), shownNote(preview).getIdentifier());

        click(preview.findViewById(R.id.btn_overflow));
        clickInDialog(R.id.preview_overflow_menu_delete);
        clickInDialog(R.id.btn_yes);
        await(() -> !storedIds().contains(b.getIdentifier()));
        assertTrue(storedIds().containsAll(ids(a, c)));
        assertEquals(new HashSet<>(storedIds()), new HashSet<>(listedIds(library)));
        assertEquals(c.getIdentifier(), shownNote(preview).getIdentifier());
    }

    @Test
    public void rotateTurnsTheShownNoteClockwiseInTheStore() {
        Note a = putNote(1_600_300_000_000L, 2);
        PreviewActivity preview = openPreview(openLibrary(), a);
        PreviewView view = preview.findViewById(R.id.view_preview);
        await(() -> view.getCurrentView() != null && ((ImageView) view.getCurrentView().findViewById(R.id.preview_image_note)).getDrawable() != null);
        click(preview.findViewById(R.id.btn_rotate));
        await(() -> stored(a).getOrientation() == 1); // 90 degrees clockwise of 0
    }
}
