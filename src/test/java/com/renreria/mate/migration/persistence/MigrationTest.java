/*
 * Builds the old app's notes database at schema version 4 with two tagged notes and their ink
 * files, then launches the app and drives MigrationActivity to its success page. It checks the
 * migrated notes, their orientation, the turned stroke points and the groups formed from tags. It
 * then checks four more things. Recreating the screen imports nothing again. Continue marks
 * migration done and opens the library. Both old rows get flagged. A second run before onboarding
 * adds nothing and leads to onboarding.
 */
package com.renreria.mate.migration.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.navigation.Navigation;

import com.renreria.cloud.manager.CloudManager;
import com.renreria.cloud.manager.RenreriaCloud;
import com.renreria.cloud.models.Group;
import com.renreria.ink.serialization.InkEncoder;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.migration.MigrationActivity;
import com.renreria.mate.onboarding.OnboardingActivity;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.StrokeUtils;
import com.renreria.mate.view.DeviceConnectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(MateTestRunner.class)
public class MigrationTest {

    /**
     * Polls up to 100 times, 100 ms each, idling the main looper between tries; it returns
     * silently on timeout, so callers assert afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int destination(MigrationActivity activity) {
        // Id of the current page in the migration navigation graph, used to tell which step the
        // flow shows.
        return Navigation.findNavController(activity, R.id.migration_nav_host_fragment).getCurrentDestination().getId();
    }

    private static List<Note> library(CloudManager cloud) throws InterruptedException {
        List<Note> notes = new ArrayList<>();
        // loadLibrary answers through a callback, and polling stops once any note has been added.
        // An empty library therefore costs the full ten seconds and comes back empty.
        cloud.<Note>loadLibrary(true, (result, ok) -> notes.addAll(result));
        idleUntil(() -> !notes.isEmpty());
        return notes;
    }

    /** One row of the old app's note table, with a one-stroke vectors file (stride 3: x, y, width). */
    private static void oldNote(SQLiteDatabase db, Application app, long created, int width, int orientation, String tags) throws Exception {
        InkEncoder encoder = new InkEncoder();
        // One path of two samples, (100, 200) and (110, 210), each with width 1: six floats at
        // stride 3.
        encoder.encodePath(2, FloatBuffer.wrap(new float[]{100, 200, 1, 110, 210, 1}), 6, 3, 3f, 0xFF000000, 0f, 1f, null, 0, 0, false);
        byte[] bytes = new byte[encoder.getEncodedDataSizeInBytes()];
        ByteBuffer data = encoder.getEncodedData();
        // The encoded buffer is rewound so the copy takes getEncodedDataSizeInBytes bytes from its
        // start.
        data.position(0);
        data.get(bytes);
        File folder = new File(app.getFilesDir(), "notes");
        folder.mkdirs();
        // Written as notes/<created>.will under the files dir, the name that the row's vectors_uri
        // gives after its vectors: prefix.
        try (FileOutputStream out = new FileOutputStream(new File(folder, created + ".will"))) {
            out.write(bytes);
        }
        ContentValues row = new ContentValues();
        row.put("creation_date", created);
        row.put("last_modified_date", created);
        row.put("flags", 0);
        row.put("orientation", orientation);
        row.put("width", width);
        row.put("height", 21600);
        row.put("vectors_uri", "vectors:" + created + ".will");
        // Comma-separated tags; the assertions below expect one group per distinct tag, so
        // "Work,Home" joins two groups.
        row.put("tags", tags);
        db.insertOrThrow("note", null, row);
    }

    @Test
    public void twoTaggedNotesBecomeNotesAndGroupsOnceThenTheLibraryOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The old app's notes.db at version 4: the code's table, without the column that version 5 adds.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notes.db"), null);
        NoteTableAdapter.onCreate(db);
        db.setVersion(4);
        oldNote(db, app, 1000, 21600, 1, "Work");
        oldNote(db, app, 2000, 14800, 1, "Work,Home");
        db.close();

        AppPreferences preferences = Preferences.getAppPreferences(app);
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        // The content-migration flag is left unset here, and after 600 ms of looper time the
        // launcher must have started MigrationActivity.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MigrationActivity> screen = Robolectric.buildActivity(MigrationActivity.class, next).setup();
        MigrationActivity activity = screen.get();
        // Waits for the flow to reach the success page; the assertion after it fails if it never
        // does.
        idleUntil(() -> destination(activity) == R.id.migration_successful_dest);
        assertEquals(R.id.migration_successful_dest, destination(activity));

        CloudManager cloud = RenreriaCloud.getCloudManager(app, MateConfiguration.getCloudConfig());
        List<Note> notes = library(cloud);
        assertEquals(2, notes.size());
        // Notes that are not discovery notes are turned half round: orientation 1 becomes 3, (x, y) becomes (864 - x, 1188 - y).
        Note turned = notes.get(0).getCreationDate() == 1000 ? notes.get(0) : notes.get(1);
        Note kept = notes.get(0) == turned ? notes.get(1) : notes.get(0);
        assertEquals(3, turned.getOrientation());
        assertEquals(1, kept.getOrientation());
        List<Stroke> strokes = cloud.getStrokes(turned);
        // Stroke points are read only after decodeStrokes. The first sample (100, 200), turned,
        // becomes (864 - 100, 1188 - 200) = (764, 988).
        StrokeUtils.decodeStrokes(strokes);
        assertEquals(764f, strokes.get(0).getPoints().get(0), 0.01f);
        assertEquals(988f, strokes.get(0).getPoints().get(1), 0.01f);

        List<Group> groups = cloud.getGroupsManager().getGroups();
        assertEquals(2, groups.size());
        for (Group group : groups) {
            // Only two groups exist: Work must hold both notes, and the other one, from the Home
            // tag, must hold only the second note.
            if ("Work".equals(group.getName())) assertEquals(new HashSet<>(Arrays.asList(turned.getIdentifier(), kept.getIdentifier())), new HashSet<>(group.getDocuments()));
            else assertEquals(Arrays.asList(kept.getIdentifier()), group.getDocuments());
        }

        // The screen turned on the success page: it stays there, and nothing is migrated twice.
        MigrationActivity rotated = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.migration_successful_dest, destination(rotated));
        assertEquals(2, cloud.getGroupsManager().getGroups().size());

        ((DeviceConnectionView) rotated.findViewById(R.id.dataMigrationView)).getPrimaryButton().performClick();
        // The primary button must set the content-migration flag, polled here, and start the
        // library.
        idleUntil(() -> preferences.isBravetecContentMigrationCompleted());
        assertTrue(preferences.isBravetecContentMigrationCompleted());
        Intent library = shadowOf(rotated).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());

        // Opened read-only after the flow; both source rows must now have is_migrated = 1.
        SQLiteDatabase after = SQLiteDatabase.openDatabase(app.getDatabasePath("notes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor migrated = after.rawQuery("SELECT COUNT(*) FROM note WHERE is_migrated = 1", null)) {
            migrated.moveToFirst();
            assertEquals(2, migrated.getInt(0));
        }

        // Run again before onboarding is done: migrated rows are skipped, and Continue leads to onboarding.
        MigrationActivity again = Robolectric.buildActivity(MigrationActivity.class,
                new Intent(app, MigrationActivity.class).putExtra(MigrationActivity.IS_FTE_COMPLETED_EXTRA, false)).setup().get();
        // Waits for the success page again, although every row is already flagged.
        idleUntil(() -> destination(again) == R.id.migration_successful_dest);
        ((DeviceConnectionView) again.findViewById(R.id.dataMigrationView)).getPrimaryButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, library(cloud).size());
        assertEquals(2, cloud.getGroupsManager().getGroups().size());
    }
}
