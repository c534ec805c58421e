/*
 * Runs the app's cloud sync as WorkManager work against a server that CloudStorageService can
 * inspect, covering upload and download of a note with a tag and a group, deletions in both
 * directions, and the sync switch. Each test starts with signIn, which marks the network
 * validated, enables sync, logs the store out, authenticates and reports the login to
 * CloudSyncSchedulerImpl. sync then asks for a one-off run and waits for a new run under the sync
 * tag to finish. await advances the main looper in 50 ms steps, so callbacks posted there are
 * delivered.
 */
package com.renreria.mate.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.renreria.cloud.manager.CloudManager;
import com.renreria.cloud.manager.RenreriaCloud;
import com.renreria.cloud.models.Group;
import com.renreria.cloud.models.Tag;
import com.renreria.ink.utils.Utils;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.NimbusCloudDatabaseManager;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.authentication.listeners.AuthenticationListener;
import com.renreria.nimbus.authentication.models.requests.LoginRequest;
import com.renreria.nimbus.authentication.models.requests.SignUpRequest;
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse;
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse;
import com.renreria.nimbus.authentication.utils.AuthenticationError;
import com.renreria.replacement.CloudStorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Cloud sync against the replacement cloud storage, run as the library asks for it (the scheduler's
 * one-off sync). Two installs of one user are two app stores in turn: after the first install's sync the
 * note store logs out, which drops the user's store and opens an empty one that the same user's next login
 * takes over, as a fresh install on another device has; the server keeps what the first install sent.
 */
@RunWith(MateTestRunner.class)
public class CloudSyncTest {
    /**
     * Used by both sign-up and the later login, so the second install can log in as the same user.
     */
    private static final String PASSWORD = "Cloud-sync-7";
    /**
     * Tag under which the scheduler's one-off sync runs are found by syncWork.
     */
    private static final String SYNC_WORK = "oneTimeWorkId@com.bravetec.montblanchub";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void await(BooleanSupplier condition) {
        // Bounded by wall-clock time, not looper time; after 60 s the test fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 60_000;  // bounded; slow on a loaded machine
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass runs 50 ms of main-looper work, which delivers results posted there by
            // background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static NimbusCloudDatabaseManager db() {
        return NimbusCloudDatabaseManager.getInstance(app());
    }

    /** Signs up (or in) through NimbusAuthenticator, then tells the scheduler as LoginController does; sync is on. */
    public static String signIn(String email, boolean signUp) throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // Gives the active network internet and validated capabilities, so code that checks the
        // connection finds one.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();  // a validated connection
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Preferences.getInkspaceAccountPreferences(app()).setCloudSyncEnabled(true);
        // Logging out first drops any previous user's store before this sign-in.
        store().logout();  // as when the previous user logged out
        AtomicBoolean done = new AtomicBoolean();
        AuthenticationListener<AuthTokenResponse> listener = new AuthenticationListener<AuthTokenResponse>() {
            public void onSuccess(AuthTokenResponse result) {
                done.set(true);
            }

            public void onError(AuthenticationError error, AuthErrorResponse response) {
                // Any authentication error fails the test with the error named.
                throw new AssertionError("sign-in failed: " + error);
            }
        };
        String name = signUp ? "requestSignUp" : "requestLogin";
        // Finds the sign-up or login method by name prefix, then invokes it with the request and
        // the listener as its two arguments.
        Method request = Arrays.stream(NimbusAuthenticator.class.getDeclaredMethods()).filter(m -> m.getName().startsWith(name))
                .findFirst().get();
        request.invoke(NimbusAuthenticator.INSTANCE, signUp ? new SignUpRequest(email, "DE", "de", "Ann", "Lee", PASSWORD, false)
                : new LoginRequest(email, PASSWORD), listener);
        await(done::get);
        String userId = NimbusAuthenticator.INSTANCE.getUserId();
        // Both the app-wide and the per-user migration flags are set before the scheduler is told
        // of the login.
        Preferences.getAppPreferences(app()).setNimbusMigrationCompleted(true);
        Preferences.getInkspaceAccountPreferences(app()).setUserNimbusMigrationCompleted(userId);
        CloudSyncSchedulerImpl.getInstance(app()).onLogin(userId);
        return userId;
    }

    static Note addNote(String title) throws Exception {
        long now = System.currentTimeMillis();
        Note note = new Note(now, 0, 592, 864, MateConfiguration.getAppStream());
        Layer layer = new Layer(note, now);
        note.addLayer(layer);
        try (InputStream in = app().getResources().openRawResource(R.raw.note_1)) {
            // Every note made here gets the same strokes, read from raw resource note_1 into a
            // native buffer and deserialized into the layer.
            layer.setStrokes(new StrokeSerializer().deserialize(Utils.createNativeByteBuffer(in.readAllBytes()), layer));
        }
        note.setTitle(title);
        AtomicBoolean added = new AtomicBoolean();
        // Returns only after the database reports the note added.
        db().addNote(note, (result, ok) -> added.set(ok));
        await(added::get);
        return note;
    }

    static CloudManager store() {
        return RenreriaCloud.getCloudManager(app(), MateConfiguration.getCloudConfig());
    }

    static List<Note> storedNotes() {
        AtomicReference<List<Note>> notes = new AtomicReference<>();
        // The callback's list is taken as the result; an empty store still gives a non-null empty
        // list, which the second-install test relies on.
        store().<Note>loadLibrary((result, ok) -> notes.set(result));
        await(() -> notes.get() != null);
        return notes.get();
    }

    static String ink(Note note) {
        // Serializes the note's ink to a string, so uploaded and downloaded content can be
        // compared with equals.
        return NimbusDocumentStorageKt.toWill2Doc(store().loadFullDocument(note)).getInk().toString();
    }

    static List<WorkInfo> syncWork() {
        try {
            // Blocks on WorkManager's future; any failure to read it fails the test.
            return WorkManager.getInstance(app()).getWorkInfosByTag(SYNC_WORK).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Asks for a sync as the library does and waits until that sync run has finished. */
    public static WorkInfo.State sync() {
        // Ids of runs that existed before, so an earlier finished run is not mistaken for the one
        // started here.
        Set<UUID> before = syncWork().stream().map(WorkInfo::getId).collect(Collectors.toSet());
        CloudSyncSchedulerImpl.getInstance(app()).startOneTimeSync();
        AtomicReference<WorkInfo> done = new AtomicReference<>();
        await(() -> {
            // Any new run in a finished state (succeeded, failed or cancelled) counts; forEach
            // leaves the last match in done.
            syncWork().stream().filter(info -> !before.contains(info.getId()) && info.getState().isFinished()).forEach(done::set);
            return done.get() != null;
        });
        return done.get().getState();
    }

    @Test
    public void noteWithTagAndGroupSyncsUpAndDownToASecondInstall() throws Exception {
        // A random address gives each run its own user on the server.
        String email = "sync-" + UUID.randomUUID() + "@example.org";
        String userId = signIn(email, true);
        Note note = addNote("Harbour");
        String ink = ink(note);
        db().addTag("Travel");
        // No callback is passed, so nothing waits here for the tag update.
        db().updateNotesTags(new ArrayList<>(List.of(note)), new ArrayList<>(List.of("Travel")), new ArrayList<>(), null);
        Group trip = db().getGroupsManager().createGroup("Trip");
        // Group membership is given by the note's local identifier.
        db().addSelectedNotesToGroup(trip, new ArrayList<>(List.of(note.getIdentifier())));

        assertEquals(WorkInfo.State.SUCCEEDED, sync());
        Map<String, byte[]> documents = CloudStorageService.documents(userId);
        // One local note gives exactly one stored document, whose body is JSON that holds the
        // title.
        assertEquals(1, documents.size());
        String documentId = documents.keySet().iterator().next();
        assertTrue(new String(documents.get(documentId)).contains("\"title\":\"Harbour\""));
        // labels with false maps tag names to document ids and with true maps group names; both
        // point at the one uploaded document.
        assertEquals(Map.of("Travel", List.of(documentId)), CloudStorageService.labels(userId, false));
        assertEquals(Map.of("Trip", List.of(documentId)), CloudStorageService.labels(userId, true));

        // the second install: the note store drops the user's store; the next login takes an empty one
        store().logout();
        assertEquals(List.of(), storedNotes());
        // Logging in again with the same email yields the same user id.
        assertEquals(userId, signIn(email, false));
        assertEquals(WorkInfo.State.SUCCEEDED, sync());
        List<Note> notes = storedNotes();
        assertEquals(1, notes.size());
        Note downloaded = notes.get(0);
        // The downloaded note carries the server's document id, and its ink equals the original's.
        assertEquals(documentId, downloaded.getNimbusId());
        assertEquals("Harbour", downloaded.getTitle());
        assertEquals(ink, ink(downloaded));
        List<Tag> tags = db().getTagsManager().getTags();
        assertEquals(List.of("Travel"), tags.stream().map(Tag::getName).collect(Collectors.toList()));
        // The downloaded tag and group refer to the new local identifier, not the server id.
        assertEquals(List.of(downloaded.getIdentifier()), new ArrayList<>(tags.get(0).getDocuments()));
        List<Group> groups = db().getGroupsManager().getGroups();
        assertEquals(List.of("Trip"), groups.stream().map(Group::getName).collect(Collectors.toList()));
        assertEquals(List.of(downloaded.getIdentifier()), new ArrayList<>(groups.get(0).getDocuments()));
    }

    @Test
    public void noteDeletedOnOneSideIsDeletedOnTheOther() throws Exception {
        String userId = signIn("delete-" + UUID.randomUUID() + "@example.org", true);
        addNote("Kept");
        addNote("Gone");
        addNote("Away");
        assertEquals(WorkInfo.State.SUCCEEDED, sync());
        assertEquals(3, CloudStorageService.documents(userId).size());

        // deleted in the library: the sync deletes the cloud copy
        Note gone = storedNotes().stream().filter(note -> "Gone".equals(note.getTitle())).findFirst().get();
        AtomicBoolean deleted = new AtomicBoolean();
        db().removeListOfNotes(new ArrayList<>(List.of(gone)), (notes, ok) -> deleted.set(ok));
        await(deleted::get);
        assertEquals(WorkInfo.State.SUCCEEDED, sync());
        Map<String, byte[]> documents = CloudStorageService.documents(userId);
        // The sync removed the deleted note's cloud copy, leaving two documents.
        assertEquals(2, documents.size());

        // deleted by another install of the user while the library is open: the sync deletes the local note
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        LibraryActivity library = controller.get();
        LibraryRecyclerViewAdapter adapter = (LibraryRecyclerViewAdapter) ((RecyclerView) library.findViewById(R.id.rv_library)).getAdapter();
        // Header rows are dropped; the rest are compared by title.
        Supplier<Set<String>> listed = () -> adapter.getNotes().stream().filter(n -> !n.isHeader()).map(n -> n.getNote().getTitle()).collect(Collectors.toSet());
        await(() -> listed.get().equals(Set.of("Kept", "Away")));
        for (String title : List.of("Away", "Kept")) {  // the last one leaves the library empty
            // Finds the server id by title in the document bodies of the snapshot taken after the
            // earlier sync.
            String id = documents.keySet().stream().filter(d -> new String(documents.get(d)).contains("\"title\":\"" + title + "\"")).findFirst().get();
            // Deletes on the server directly with the user's bearer token, as another install
            // would; the server address comes from the mate.server system property.
            HttpURLConnection delete = (HttpURLConnection) new URL(System.getProperty("mate.server") + "/storage/document/" + id).openConnection();
            delete.setRequestMethod("DELETE");
            delete.setRequestProperty("Authorization", "Bearer " + NimbusAuthenticator.INSTANCE.getNimbusAuthenticationToken());
            assertEquals(200, delete.getResponseCode());
            assertEquals(WorkInfo.State.SUCCEEDED, sync());
            // After the sync, waits for the library to drop the title, then checks that the list
            // and the store agree.
            await(() -> !listed.get().contains(title));
            assertEquals(listed.get(), storedNotes().stream().map(Note::getTitle).collect(Collectors.toSet()));
        }
        library.findViewById(R.id.rv_library).requestLayout();  // laid out with no rows: the empty state shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(library.findViewById(R.id.btn_create_note).isShown());
        controller.pause().stop().destroy();  // closed, so it does not follow the other tests' syncs
    }

    @Test
    public void nothingIsSentWhileSyncIsSwitchedOff() throws Exception {
        String userId = signIn("off-" + UUID.randomUUID() + "@example.org", true);
        // Only the setting changes here; the next line tells the scheduler about it.
        Preferences.getInkspaceAccountPreferences(app()).setCloudSyncEnabled(false);  // the settings switch
        CloudSyncSchedulerImpl.getInstance(app()).onSyncEnabledChanged();
        // Request count and existing runs before any note is added, to compare against after.
        int requests = CloudStorageService.requests();
        List<WorkInfo> work = syncWork();

        addNote("Private");
        CloudSyncSchedulerImpl.getInstance(app()).startOneTimeSync();
        // Twenty rounds of 100 ms looper time plus 50 ms sleep give any background sync about 2 s
        // of looper time and 1 s of real time.
        for (int i = 0; i < 20; i++) {  // time for a sync to run, were one started
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // No new sync run was enqueued, no request reached the server, and the user has no
        // documents.
        assertEquals(work, syncWork());
        assertEquals(CloudSyncStatus.SYNC_DISABLED, CloudSyncSchedulerImpl.getInstance(app()).getSyncStatus().getValue());
        assertEquals(requests, CloudStorageService.requests());
        assertEquals(Map.of(), CloudStorageService.documents(userId));
    }
}
