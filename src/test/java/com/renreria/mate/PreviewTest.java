/*
 * Tests PreviewActivity as the library opens it: which note it shows, deleting and rotating that
 * note, and a rotation soon after the first cloud sync. Checks are made against the store, the
 * library's list and the documents CloudStorageService holds for the user. The helpers chain
 * LibraryTest's: a tap in the library starts the preview, whose intent is then used to build it.
 */
package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.cloud.sync.CloudSyncStatus;
import com.renreria.mate.cloud.sync.CloudSyncTest;
import com.renreria.mate.view.OverlayPhotoViewContainer;
import com.renreria.mate.view.PreviewView;
import com.renreria.replacement.CloudStorageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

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
        // The shown note is the pager adapter's note at the preview's current page.
        return ((PreviewPagerAdapter) view.getNotesViewPager().getAdapter()).getNoteForPosition(view.getCurrentPage());
    }

    /** Overflow > Delete > Yes on the shown note. */
    static void deleteShown(PreviewActivity preview) {
        click(preview.findViewById(R.id.btn_overflow));
        // Two dialogs in turn: the overflow menu, then the confirmation where "yes" is tapped.
        clickInDialog(R.id.preview_overflow_menu_delete);
        clickInDialog(R.id.btn_yes);
    }

    /** Rotate, once the shown page's picture is laid out (the rotation starts from its rect). */
    static void rotateShown(PreviewActivity preview) {
        PreviewView view = preview.findViewById(R.id.view_preview);
        await(() -> {
            // Each link may still be missing while the page is being laid out, so page, photo view
            // and rect are all checked.
            OverlayPhotoViewContainer page = view.getOverlayViewForPage(view.getCurrentPage());
            return page != null && page.getPhotoView() != null && page.getPhotoView().getDisplayRect() != null;
        });
        click(preview.findViewById(R.id.btn_rotate));
    }

    @Test
    public void previewShowsTheChosenNoteAndDeletesIt() {
        // b is opened, so the preview has notes on both sides of it.
        Note a = putNote(1_600_000_000_000L, 1), b = putNote(1_600_100_000_000L, 2), c = putNote(1_600_200_000_000L, 1);
        LibraryActivity library = openLibrary();
        PreviewActivity preview = openPreview(library, b);
        assertEquals(b.getIdentifier(), shownNote(preview).getIdentifier());

        deleteShown(preview);
        await(() -> !storedIds().contains(b.getIdentifier()));
        assertTrue(storedIds().containsAll(ids(a, c)));
        assertEquals(new HashSet<>(storedIds()), new HashSet<>(listedIds(library)));
        // Once b is deleted, the preview moves on to c.
        assertEquals(c.getIdentifier(), shownNote(preview).getIdentifier());
    }

    @Test
    public void rotateTurnsTheShownNoteClockwiseInTheStore() {
        Note a = putNote(1_600_300_000_000L, 2);
        rotateShown(openPreview(openLibrary(), a));
        // Orientation is read back from the store rather than from the view.
        await(() -> stored(a).getOrientation() == 1); // 90 degrees clockwise of 0
    }

    @Test
    public void noteRotatedRightAfterTheFirstSyncKeepsItsCloudDocument() throws Exception {
        putNote(1_600_400_000_000L, 1);
        Note b = putNote(1_600_500_000_000L, 2);
        putNote(1_600_600_000_000L, 1);
        LibraryActivity library = openLibrary();
        Set<String> notes = new HashSet<>(storedIds());  // with those the earlier tests left
        await(() -> new HashSet<>(listedIds(library)).equals(notes));
        // signed in with the library open, the app runs the first sync
        String userId = CloudSyncTest.signIn("rotate-" + UUID.randomUUID() + "@example.org", true);
        // Both must hold: one document per stored note, and the scheduler reporting SYNCED.
        CloudSyncTest.await(() -> CloudStorageService.documents(userId).size() == notes.size()
                && CloudSyncSchedulerImpl.getInstance(app()).getSyncStatus().getValue() == CloudSyncStatus.SYNCED);
        PreviewActivity preview = openPreview(library, b);
        rotateShown(preview);
        // The rotation has to reach the store before the sync is run, or the sync would upload the
        // old orientation.
        CloudSyncTest.await(() -> stored(b).getOrientation() == 1);
        assertEquals(WorkInfo.State.SUCCEEDED, CloudSyncTest.sync());
        // The document count must still equal the note count, so the rotated b kept one document
        // and did not gain a second.
        assertHeldEverywhere(notes, library, userId);

        deleteShown(preview);
        // b is removed from the expected set, so the next check expects one document fewer.
        notes.remove(b.getIdentifier());
        await(() -> !storedIds().contains(b.getIdentifier()));
        assertEquals(WorkInfo.State.SUCCEEDED, CloudSyncTest.sync());
        assertHeldEverywhere(notes, library, userId);
    }

    /** The store and the library hold these notes, and the cloud one document for each. */
    private static void assertHeldEverywhere(Set<String> notes, LibraryActivity library, String userId) {
        assertEquals(notes, new HashSet<>(storedIds()));
        assertEquals(notes, new HashSet<>(listedIds(library)));
        // The cloud is checked by count alone, not by which ids its documents carry.
        assertEquals(notes.size(), CloudStorageService.documents(userId).size());
    }
}
