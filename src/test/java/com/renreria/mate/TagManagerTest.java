/*
 * Exercises the tag manager screen opened from the library: renaming, adding and deleting tags,
 * and picking a tag to filter the library. The tests seed notes and tags straight through
 * DatabaseManager, open TagManagerActivity from the intent the library starts, and find rows by
 * their shown name with row. Because activity results are not delivered automatically, the
 * manager's result intent is handed back to the library by hand; the database and the library list
 * are then checked.
 */
package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(MateTestRunner.class)
public class TagManagerTest {

    @After
    public void leaveTheApp() {
        leave();
    }

    /** The row of the tag manager's list that shows this tag name. */
    static View row(TagManagerActivity manager, String name) {
        RecyclerView list = manager.findViewById(R.id.tag_manager_recycler_view);
        // Idling first lets pending adapter updates bind their rows; only rows attached as
        // children are searched, so a tag scrolled out of view is reported as absent.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the exact shown text, so "" finds a freshly added row whose name is still
            // empty.
            if (name.equals(((TextView) row.findViewById(R.id.tag_name)).getText().toString())) return row;
        }
        // Null means no attached row shows this name.
        return null;
    }

    @Test
    public void renamedTagShowsUnderItsNewNameAndFiltersTheLibrary() {
        Note a = putNote(1_600_000_000_000L, 1), b = putNote(1_600_100_000_000L, 1), c = putNote(1_600_200_000_000L, 2);
        DatabaseManager db = DatabaseManager.getInstance(app());
        db.addTag("work");
        db.addTag("home");
        AtomicBoolean tagged = new AtomicBoolean();
        // Tags a and c with "work" and removes nothing; b stays untagged, so a filter on the tag
        // should list only a and c.
        db.updateNotesTags(List.of(a, c), List.of("work"), List.of(), (notes, ok) -> tagged.set(ok));
        await(tagged::get);
        LibraryActivity library = openLibrary();

        library.showTagManagerScreen();
        Intent tags = started(TagManagerActivity.class);
        TagManagerActivity manager = open(TagManagerActivity.class, tags);
        View work = row(manager, "work");
        // The edit button reveals the row's text field, asserted visible before typing.
        click(work.findViewById(R.id.tag_btn_edit_text));
        EditText field = work.findViewById(R.id.tag_field_edit_text);
        assertTrue(field.isShown());
        field.setText("office");
        click(work.findViewById(R.id.tag_btn_accept));

        // After accepting, the row under the old name is gone and the database holds only the new
        // name.
        assertNull(row(manager, "work"));
        assertNotNull(db.findTagByName("office"));
        assertNull(db.findTagByName("work"));
        // Tapping a row's main area picks that tag: the manager finishes with RESULT_OK.
        click(row(manager, "office").findViewById(R.id.tag_layout_primary));
        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());

        // Delivers the manager's result intent to the library as the answer to the intent it
        // started.
        shadowOf(library).receiveResult(tags, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        // The library shows only the notes tagged with the renamed tag, a and c.
        await(() -> listedIds(library).equals(ids(a, c)));
        assertEquals("office", ((TextView) library.findViewById(R.id.tag_toolbar_text)).getText().toString());

        // Another tag picked while one filters; dismissing it goes back to the main toolbar.
        library.showTagManagerScreen();
        tags = started(TagManagerActivity.class);
        manager = open(TagManagerActivity.class, tags);
        // "home" has no notes, so picking it empties the filtered list.
        click(row(manager, "home").findViewById(R.id.tag_layout_primary));
        shadowOf(library).receiveResult(tags, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
        await(() -> listedIds(library).isEmpty());
        assertEquals("home", ((TextView) library.findViewById(R.id.tag_toolbar_text)).getText().toString());
        // Dismissing the tag word drops the filter: all three notes list again and the tag toolbar
        // text is hidden.
        click(library.findViewById(R.id.tag_manager_tag_word_dismiss));
        assertEquals(ids(a, b, c), listedIds(library));
        assertFalse(library.findViewById(R.id.tag_toolbar_text).isShown());
    }

    @Test
    public void addedTagIsStoredAndDeletedTagIsGone() {
        LibraryActivity library = openLibrary();
        library.showTagManagerScreen();
        TagManagerActivity manager = open(TagManagerActivity.class, started(TagManagerActivity.class));
        click(manager.findViewById(R.id.tag_btn_add));
        // The add button inserts a row whose name is empty, which row finds with "".
        View added = row(manager, "");
        ((EditText) added.findViewById(R.id.tag_field_edit_text)).setText("travel");
        click(added.findViewById(R.id.tag_btn_accept));
        DatabaseManager db = DatabaseManager.getInstance(app());
        assertNotNull(db.findTagByName("travel"));

        click(row(manager, "travel").findViewById(R.id.tag_btn_delete));
        // Deleting asks for confirmation; only after yes is the tag gone from the database and the
        // list.
        clickInDialog(R.id.btn_yes);
        assertNull(db.findTagByName("travel"));
        assertNull(row(manager, "travel"));
    }
}
