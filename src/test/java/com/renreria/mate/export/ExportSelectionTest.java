/*
 * Exercises multi-note export from the library's selection mode, reusing the note, library and
 * share helpers of ExportShareTest. selectAndExport walks the overflow menu, select mode,
 * thumbnail taps and the share sheet. The test then checks three things. A PDF export of two notes
 * gives one file named after the oldest note, with one page per note in creation order. PNG export
 * sends one image per note. When the share folder is unwritable, the export error dialog appears
 * and nothing is shared.
 */
package com.renreria.mate.export;

import static com.renreria.mate.export.ExportShareTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Export of notes selected in the library: one file for all (PDF) or one each (images), and the failure alert. */
@RunWith(MateTestRunner.class)
public class ExportSelectionTest {

    /**
     * Line strokes as x1, y1, x2, y2 in note DP, fed to putNote and assertFillsAt: ONE and TWO are
     * horizontal and THREE is vertical.
     */
    static final float[] ONE = {200, 300, 600, 300}, TWO = {150, 700, 650, 700}, THREE = {400, 200, 400, 1000};

    /** The shown view with this id. */
    static View shown(View root, int id) {
        // Depth-first search that skips views with the id that are not shown, so the visible one
        // wins when several views share the id.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // contentEquals compares against any CharSequence, styled text included, and the search
        // recurses through every ViewGroup child.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Overflow -> select, taps the notes in the given order, then share -> format. */
    static void selectAndExport(LibraryActivity library, int formatId, Note... notes) {
        View root = library.getWindow().getDecorView();
        pause(600);
        shown(root, R.id.btn_overflow).performClick();
        pause(600);
        // The overflow menu is a dialog, so the select item is looked up in the latest dialog
        // rather than in the activity window.
        ShadowDialog.getLatestDialog().findViewById(R.id.library_overflow_menu_select).performClick();
        pause(600);
        for (Note note : notes) {
            View thumb = thumbnail(library, note);
            View item = (View) thumb.getParent();
            // Selection is read from the thumbnail's parent item view, and tapUntil repeats the
            // tap until that item reports selected.
            tapUntil(thumb, item::isSelected);
        }
        chooseFormat(library, shown(root, R.id.btn_share), formatId);
    }

    @Test
    public void selectedNotesExportOldestFirstIntoOnePdfOrAnImageEach() throws Exception {
        Note older = putNote(1_500_000_000_000L, ONE);
        Note newer = putNote(1_500_100_000_000L, TWO, THREE);
        LibraryActivity library = openLibrary();

        // Notes are tapped newest first, yet the file name and page order expected below follow
        // creation time, so selection order must not decide the PDF layout.
        selectAndExport(library, R.id.library_overflow_menu_export_as_pdf, newer, older);
        Uri uri = sharedUri(awaitShare(), "application/pdf");
        assertEquals(ExportNote.getAsExportNote(older, app()).getFileName() + ".pdf", uri.getLastPathSegment());
        List<List<RectF>> pages = pdfFills(read(uri));
        assertEquals(2, pages.size());
        assertFillsAt(pages.get(0), ONE);
        assertFillsAt(pages.get(1), TWO, THREE);

        selectAndExport(library, R.id.library_overflow_menu_export_as_png, newer, older);
        Intent send = awaitShare();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri u : uris) {
            assertTrue(read(u).length > 0);
            names.add(u.getLastPathSegment());
        }
        assertEquals(2, names.size());
        assertTrue(names.contains(ExportNote.getAsExportNote(older, app()).getFileName() + ".png"));
        assertTrue(names.contains(ExportNote.getAsExportNote(newer, app()).getFileName() + ".png"));

        // a share folder that cannot be written: the export error alert, and nothing shared
        File share = shareFolder();
        for (File f : share.listFiles()) assertTrue(f.delete());
        // Replacing the share folder with an empty plain file of the same name leaves no directory
        // for the export to write into.
        assertTrue(share.delete() && share.createNewFile());
        selectAndExport(library, R.id.library_overflow_menu_export_as_png, older);
        String title = app().getString(R.string.export_error_dialog_title);
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && shows(dialog.getWindow().getDecorView(), title);
        });
        // The chooser from the earlier exports was already taken by awaitShare, so any started
        // activity here would come from this failed export.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
