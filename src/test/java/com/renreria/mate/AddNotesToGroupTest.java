/*
 * Drives the library's groups tab and AddNotesToGroupActivity through Robolectric, using the
 * LibraryTest helpers to store notes, open screens, tap and poll the main looper. One test creates
 * and names a group from the groups list, picks notes for it, and checks the stored group and what
 * the library lists once it gets the result. The other opens an existing group and picks a note it
 * already holds along with a new one. After each test, leave() ends the screens it opened, newest
 * first.
 */
package com.renreria.mate;

import static com.renreria.mate.LibraryTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.renreria.cloud.models.Group;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.persistence.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;


@RunWith(MateTestRunner.class)
public class AddNotesToGroupTest {

    @After
    public void leaveTheApp() {
        leave();
    }

    @Test
    public void newGroupHoldsTheAddedNotes() {
        // b is stored but never tapped, so it must stay out of the group. The creation times rise
        // from a to c.
        Note a = putNote(1_600_000_000_000L, 1), b = putNote(1_600_100_000_000L, 2), c = putNote(1_600_200_000_000L, 1);
        LibraryActivity library = openLibrary();
        ((TabLayout) library.findViewById(R.id.tl_library_container)).getTabAt(1).select();
        // The notes list (rv_library) leaving the view tree shows that the groups tab has taken
        // its place.
        await(() -> library.findViewById(R.id.rv_library) == null);
        // The groups list has no id of its own here, so it is reached as the first child of the
        // container.
        RecyclerView groups = (RecyclerView) ((ViewGroup) library.findViewById(R.id.itemsListContainer)).getChildAt(0);
        // The test treats the last row of the groups list as the one that starts a new group,
        // which opens the naming dialog read next.
        click(groups.findViewHolderForAdapterPosition(groups.getAdapter().getItemCount() - 1).itemView);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.rename_group_edit)).setText("Trip");
        click(name.getButton(DialogInterface.BUTTON_POSITIVE));

        // started() drains the queue of started intents and returns the last one for this
        // activity, so the pick screen is built from the intent the library sent.
        Intent addNotes = started(AddNotesToGroupActivity.class);
        AddNotesToGroupActivity adding = open(AddNotesToGroupActivity.class, addNotes);
        RecyclerView notes = adding.findViewById(R.id.notesRecyclerView);
        tapNote(notes, a);
        tapNote(notes, c);
        // This button confirms the picked notes. The screen then finishes, and the result code and
        // intent are read from its shadow.
        click(adding.findViewById(R.id.btn_overflow));
        await(adding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        String groupId = shadowOf(adding).getResultIntent().getStringExtra(AddNotesToGroupActivity.EXTRA_GROUP_ID);
        Group group = DatabaseManager.getInstance(app()).getGroupsManager().findGroupById(groupId);
        assertEquals("Trip", group.getName());
        // Sets are compared because the test does not fix the order in which the group stores its
        // documents.
        assertEquals(new HashSet<>(ids(a, c)), new HashSet<>(group.getDocuments()));
        // The library and the pick screen were built apart, so the pick screen's result is handed
        // to the library by hand, as Android would deliver it.
        shadowOf(library).receiveResult(addNotes, Activity.RESULT_OK, shadowOf(adding).getResultIntent());
        // The library comes back to a notes list showing the group's notes, a then c.
        await(() -> library.findViewById(R.id.rv_library) != null && listedIds(library).equals(ids(a, c)));
    }

    @Test
    public void notesAlreadyInTheGroupAreNotAddedAgain() {
        Note a = putNote(1_600_300_000_000L, 1), b = putNote(1_600_400_000_000L, 1);
        DatabaseManager db = DatabaseManager.getInstance(app());
        // The group and its first note are set up straight through the store, without the UI.
        Group group = db.getGroupsManager().createGroup("Home");
        db.addSelectedNotesToGroup(group, ids(a));
        LibraryActivity library = openLibrary();
        ((TabLayout) library.findViewById(R.id.tl_library_container)).getTabAt(1).select();
        await(() -> library.findViewById(R.id.rv_library) == null);
        RecyclerView groups = (RecyclerView) ((ViewGroup) library.findViewById(R.id.itemsListContainer)).getChildAt(0);
        // The row is chosen by the group's index in getGroups(), which assumes the list's rows
        // follow that order.
        click(groups.findViewHolderForAdapterPosition(db.getGroupsManager().getGroups().indexOf(group)).itemView);
        await(() -> library.findViewById(R.id.rv_library) != null && listedIds(library).equals(ids(a)));
        RecyclerView inGroup = libraryList(library);
        // Inside an opened group, the last row of the list is tapped to start the pick screen.
        click(inGroup.findViewHolderForAdapterPosition(inGroup.getAdapter().getItemCount() - 1).itemView);

        AddNotesToGroupActivity adding = open(AddNotesToGroupActivity.class, started(AddNotesToGroupActivity.class));
        RecyclerView notes = adding.findViewById(R.id.notesRecyclerView);
        // a is tapped although the group already holds it. The checks below expect it once.
        tapNote(notes, a);
        tapNote(notes, b);
        click(adding.findViewById(R.id.btn_overflow));
        await(adding::isFinishing);
        assertEquals(new HashSet<>(ids(a, b)), new HashSet<>(db.getGroupsManager().findGroupById(group.getIdentifier()).getDocuments()));
        // A plain list compare, so a second copy of a in the group's list would fail.
        assertEquals(ids(a, b), listedIds(library));
    }
}
