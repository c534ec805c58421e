/*
 * Tests the library's merge action, driven from its selection toolbar overflow menu. The first
 * test merges two notes, one of them in a group, and expects them to be replaced in the store by
 * one new note that carries all their strokes and takes the grouped note's place in the group. The
 * second selects notes of different orientations and expects a refusal dialog with nothing
 * removed.
 */
package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static com.renreria.mate.SplitNoteTest.strokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renreria.cloud.models.Group;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;

@RunWith(MateTestRunner.class)
public class MergeTest {

    @After
    public void leaveTheApp() {
        leave();
    }

    @Test
    public void mergeGivesOneNote() {
        Note a = putNote(1_600_000_000_000L, 2), b = putNote(1_600_100_000_000L, 1), c = putNote(1_600_200_000_000L, 3);
        DatabaseManager db = DatabaseManager.getInstance(app());
        Group group = db.getGroupsManager().createGroup("Trip");
        db.addSelectedNotesToGroup(group, ids(a, b));
        // This snapshot is taken before the merge, so storedBut(before) later yields only ids the
        // merge created.
        List<String> before = storedIds();
        LibraryActivity library = openLibrary();
        select(library, a, c);
        click(library.findViewById(R.id.library_toolbar_selection).findViewById(R.id.btn_overflow));
        clickInDialog(R.id.library_selection_overflow_menu_merge);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        // a leaving the store marks the merge as done.
        await(() -> !storedIds().contains(a.getIdentifier()));
        // Exactly one new id is expected: the merged note.
        List<String> merged = storedBut(before);
        assertEquals(1, merged.size());
        assertFalse(storedIds().contains(c.getIdentifier()));
        // 5 strokes: a's 2 plus c's 3. b's single stroke is not merged, as b was not selected.
        assertEquals(5, strokes(merged.get(0)));
        // Sets are compared because the store's order and the list's order need not match here.
        assertEquals(new HashSet<>(storedIds()), new HashSet<>(listedIds(library)));
        // the group that held a holds the merged note instead
        assertEquals(new HashSet<>(List.of(merged.get(0), b.getIdentifier())), new HashSet<>(db.getGroupsManager().findGroupById(group.getIdentifier()).getDocuments()));
    }

    @Test
    public void notesOfOtherOrientationsAreNotMerged() {
        // b gets orientation 1 through putNote's third argument, while a keeps 0.
        Note a = putNote(1_600_300_000_000L, 1), b = putNote(1_600_400_000_000L, 1, 1);
        LibraryActivity library = openLibrary();
        select(library, a, b);
        click(library.findViewById(R.id.library_toolbar_selection).findViewById(R.id.btn_overflow));
        clickInDialog(R.id.library_selection_overflow_menu_merge);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal is recognised by its message text, taken from the app's string resource.
        assertEquals(app().getString(R.string.library_merge_not_allowed_dialog_description), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertTrue(storedIds().containsAll(ids(a, b)));
    }
}
