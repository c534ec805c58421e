/*
 * Runs the migration end to end under Robolectric. A new user is registered and two notes are
 * written to the old sync service. The library signs that user in through the login screen, and
 * the migration screen it then starts runs until it hands back to a new library. The test checks
 * that the library lists both titles and that cloud storage holds each note with the ink of its
 * own conversion. A second run must leave the stored documents as they were.
 */
package com.renreria.mate.nimbusmigration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renreria.cloud.models.CloudNode;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.cloud.sync.NimbusDocumentStorageKt;
import com.renreria.mate.numbuscloud.models.Will2Document;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.nimbus.authentication.LoginActivity;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.replacement.CloudStorageService;
import com.renreria.replacement.OldSyncService;
import com.renreria.replacement.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A signed-in user of the old cloud moves their notes to the new one: the library, told of the sign-in, starts the
 * migration screen, whose worker syncs the notes down from the old sync server and uploads them to the cloud storage.
 */
@RunWith(MateTestRunner.class)
public class NimbusMigrationTest {
    /**
     * Used both to register the user and to fill the login form, so the sign-in only succeeds
     * while both read this one value.
     */
    private static final String PASSWORD = "Old-cloud-9";

    /**
     * Checks the condition and advances the main looper by 50 ms between checks, so posted and
     * delayed work runs; after 60 s of wall-clock time it throws, so a condition that never holds
     * fails the test instead of hanging it.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;  // bounded; slow on a loaded machine
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A note as the editor makes it: one layer of `strokes` strokes. */
    static Note note(String title, int strokes) {
        Note note = new Note(1_600_000_000_000L, 0, 592, 864, MateConfiguration.getAppStream());
        note.setTitle(title);
        Layer layer = new Layer(note, 1_600_000_000_000L);
        note.addLayer(layer);
        for (int s = 0; s < strokes; s++) {
            // Four points of x, y and width each, hence stride 3 and 12 floats; each stroke sits
            // 20 lower than the one before, so stroke 1 has y values 60, 70, 60, 65, and the
            // points size passed is the float count, not the point count.
            float[] xyw = {50, 40 + 20 * s, 2, 150, 50 + 20 * s, 3, 250, 40 + 20 * s, 3, 350, 45 + 20 * s, 2};
            layer.addStroke(new StrokeBuilder().setParent(layer).setBlendMode(BlendMode.BLENDMODE_NORMAL).setColor(0xff000000)
                    .setWidth(Float.NaN).setStride(3).setPoints(FloatBuffer.wrap(xyw)).setPointsSize(xyw.length).build());
        }
        return note;
    }

    /** The notes on the old server as the note store keeps them: each node's children under its payload. */
    static void putOnOldServer(String userId, Note... notes) {
        // The app root lists the notes' own nodes; putChildren then stores each deeper level under
        // its parent's payload.
        OldSyncService.put(userId, MateConfiguration.getCloudConfig().getAppRoot(), Arrays.stream(notes).map(Note::getNode).collect(Collectors.toList()));
        for (Note note : notes) putChildren(userId, note);
    }

    /**
     * Works depth first, storing each node's children's nodes under that node's payload; a null
     * child list ends the branch, so leaves add nothing.
     */
    static void putChildren(String userId, CloudNode<?, ?> node) {
        List<? extends CloudNode<?, ?>> children = (List<? extends CloudNode<?, ?>>) node.getChildren();
        if (children == null) return;
        OldSyncService.put(userId, node.getPayload(), children.stream().map(CloudNode::getNode).collect(Collectors.toList()));
        for (CloudNode<?, ?> child : children) putChildren(userId, child);
    }

    /** The intent of the last activity of this class started so far. */
    static Intent started(Class<?> activity) {
        // Empties the application's whole queue of started activities and keeps the last intent
        // aimed at the given class; all others are discarded, and null comes back when none
        // matched.
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(activity.getName())) found = i;
        }
        return found;
    }

    /** Runs the migration screen started last until it hands over to the library; returns the library. */
    static LibraryActivity migrate() {
        // setup() takes each screen through create, start and resume; the migration is left to
        // finish on its own, and only then is the library it started built from that intent.
        NimbusMigrationActivity migration = Robolectric.buildActivity(NimbusMigrationActivity.class, started(NimbusMigrationActivity.class)).setup().get();
        await(migration::isFinishing);
        return Robolectric.buildActivity(LibraryActivity.class, started(LibraryActivity.class)).setup().get();
    }

    static Set<String> listedTitles(LibraryActivity library) {
        // Header rows are skipped and titles are collected into a set; before the adapter is
        // attached an empty set is returned, which keeps await polling.
        LibraryRecyclerViewAdapter adapter = (LibraryRecyclerViewAdapter) ((RecyclerView) library.findViewById(R.id.rv_library)).getAdapter();
        return adapter == null ? Set.of() : adapter.getNotes().stream().filter(n -> !n.isHeader()).map(n -> n.getNote().getTitle()).collect(Collectors.toSet());
    }

    /** What the new cloud storage holds for the user: title -> ink of each document. */
    static Map<String, List<String>> cloudNotes(String userId) {
        // Each stored document is UTF-8 JSON read with Gson; documents that share a title
        // overwrite each other in the map, so a duplicate upload would not show here, which is why
        // the test also compares document keys.
        Map<String, List<String>> notes = new HashMap<>();
        for (byte[] will2 : CloudStorageService.documents(userId).values()) {
            Will2Document document = new Gson().fromJson(new String(will2, StandardCharsets.UTF_8), Will2Document.class);
            notes.put(document.getTitle(), document.getInk());
        }
        return notes;
    }

    @Test
    public void notesOnTheOldServerMoveToTheNewCloudOnce() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();  // a validated connection
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaching the capabilities to the active network makes a connectivity check in the app
        // see a working connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A random address means each run registers a user that no earlier run has used.
        String email = "old-" + UUID.randomUUID() + "@example.org";
        String userId = SignInService.addUser(email, PASSWORD, "Ann", "Lee", "DE");
        Note harbour = note("Harbour", 2), market = note("Market", 1);
        putOnOldServer(userId, harbour, market);

        // The user signs in from the library, which then starts the migration.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The library starts the login screen for a result; that intent is read back from the
        // library's shadow and built as a real LoginActivity.
        NimbusAuthenticator.INSTANCE.login(library, false, false);
        Intent signIn = shadowOf(library).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        // Idling lets the navigation host attach its first fragment, whose view is the sign-in
        // form looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        View form = login.getSupportFragmentManager().findFragmentById(com.renreria.nimbus.authentication.R.id.renreriaIdNavHostFragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        ((TextView) form.findViewById(com.renreria.nimbus.authentication.R.id.signInEmailEt)).setText(email);
        ((TextView) form.findViewById(com.renreria.nimbus.authentication.R.id.signInPasswordEt)).setText(PASSWORD);
        form.findViewById(com.renreria.nimbus.authentication.R.id.signInLoginBtn).performClick();
        // The login screen closes itself once sign-in succeeds; polling keeps the looper idling
        // until then.
        await(login::isFinishing);
        // Robolectric does not pass results between activities built apart, so the login's result
        // code is delivered to the library by hand; this is what leads the library to start the
        // migration.
        shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();

        LibraryActivity migrated = migrate();
        await(() -> listedTitles(migrated).equals(Set.of("Harbour", "Market")));  // its first sync asked for by the migration
        // The expected ink comes from the app's own conversion of each note, so each uploaded
        // document must match it exactly.
        Map<String, List<String>> expected = Map.of("Harbour", NimbusDocumentStorageKt.toWill2Doc(harbour).getInk(),
                "Market", NimbusDocumentStorageKt.toWill2Doc(market).getInk());
        assertEquals(expected, cloudNotes(userId));

        // Started again (as from the settings), it moves nothing twice.
        Set<String> documents = CloudStorageService.documents(userId).keySet();
        // Starts the migration again from the migrated library; migrate() then picks up that
        // intent and the library start that follows it.
        NimbusMigrationActivity.start(migrated);
        migrate();
        // Equal key sets mean no document was added under a new key, and equal contents mean none
        // was rewritten with different ink.
        assertEquals(documents, CloudStorageService.documents(userId).keySet());
        assertEquals(expected, cloudNotes(userId));
    }
}
