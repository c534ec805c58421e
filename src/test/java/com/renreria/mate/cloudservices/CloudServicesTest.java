/*
 * Drives the app's screens under Robolectric to check text search, DOC export, video export and
 * semantic ink on notes that a freshly signed-in user has synced. Each test first calls
 * syncedNotes, which signs in, stores one note per title and waits for a one-time sync to succeed.
 * It then walks the UI through openLibrary, openPreview or open, where open takes the matching
 * recorded activity start and builds that activity from it. Every activity built this way is
 * recorded in opened, so leave can tear them down after each test. All waiting goes through await,
 * which advances the paused main looper until a condition holds.
 */
package com.renreria.mate.cloudservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.renreria.cloud.manager.RenreriaCloud;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.PreviewActivity;
import com.renreria.mate.R;
import com.renreria.mate.TextSearchActivity;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.adapter.PreviewPagerAdapter;
import com.renreria.mate.adapter.TextSearchResultAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl;
import com.renreria.mate.export.ExportNote;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.model.StrokeSerializer;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.view.OverlayPhotoViewContainer;
import com.renreria.mate.view.PreviewView;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.authentication.listeners.AuthenticationListener;
import com.renreria.nimbus.authentication.models.requests.LoginRequest;
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse;
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse;
import com.renreria.nimbus.authentication.utils.AuthenticationError;
import com.renreria.replacement.SignInService;
import com.renreria.replacement.WikipediaService;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Text search, DOC and video export and semantic ink, each started from its screen on two notes a signed-in user
 * has synced; the replacement cloud answers from what was synced.
 */
@RunWith(MateTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  // the DOC export first: FileProvider keeps the first test's folders for the JVM
public class CloudServicesTest {
    /**
     * HARBOUR contains the word "walk" that the search test types; SHOPPING is the note that must
     * stay out of the search results and the exported document.
     */
    private static final String HARBOUR = "Harbour walk in Lisbon", SHOPPING = "Shopping list";
    /**
     * Controllers in the order they were built; leave walks the list backwards so screens started
     * later are torn down before the ones that started them.
     */
    private final List<ActivityController<? extends ComponentActivity>> opened = new ArrayList<>();

    @After
    public void leave() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<? extends ComponentActivity> screen = opened.get(i);
            // The state is read once before any step, so a resumed screen is paused, stopped and
            // destroyed, a created one only destroyed, and one already destroyed, for example a
            // finished activity, is left alone.
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop();
            if (state != Lifecycle.State.DESTROYED) screen.destroy();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;  // bounded; slow on a loaded machine
        // The condition is checked before any idling, so one that already holds returns at once;
        // otherwise the looper clock moves 50 ms per round so posted and delayed tasks run, and
        // the 60 second bound is real time, not looper time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void click(View view) {
        // Resetting SingleClickListener's last click time and letting 600 ms of looper time pass
        // keep its guard from dropping a click that follows the previous one closely; performClick
        // must report an attached listener, and the final idle runs what the click posted.
        SingleClickListener.Companion.setLastClickTime(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends ComponentActivity> T open(Class<T> activity) {
        // Drains every recorded activity start and keeps the last one aimed at the requested
        // class, so starts of other screens are discarded and awaitStarted later sees only starts
        // made after this call; the activity is built from that exact intent so its extras reach
        // it.
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found = i;
        }
        assertNotNull(activity.getName() + " not started", found);
        // setup takes the activity through create, start and resume, and the controller is
        // recorded so leave can undo that.
        ActivityController<T> controller = Robolectric.buildActivity(activity, found).setup();
        opened.add(controller);
        return controller.get();
    }

    /** A new user signs in (sync on), writes a note per title and syncs; returns the notes as stored after the sync. */
    static List<Note> syncedNotes(String... titles) throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();  // a validated connection
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whatever network is reported as active, so a lookup of
        // the active network's capabilities finds internet and validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Sync is on for the sign-in and the one-time sync below, and is switched off again once
        // that sync has finished.
        Preferences.getInkspaceAccountPreferences(app()).setCloudSyncEnabled(true);
        RenreriaCloud.getCloudManager(app(), MateConfiguration.getCloudConfig()).logout();  // the previous test's user
        // A random address makes each call a new user, so notes synced by an earlier test never
        // belong to this one.
        String email = UUID.randomUUID() + "@example.org";
        SignInService.addUser(email, "Cloud-7-services", "Ann", "Lee", "DE");
        AtomicBoolean in = new AtomicBoolean();
        NimbusAuthenticator.INSTANCE.requestLogin$app(new LoginRequest(email, "Cloud-7-services"), new AuthenticationListener<AuthTokenResponse>() {
            public void onSuccess(AuthTokenResponse result) {
                in.set(true);
            }

            // An error fails the test with the reported AuthenticationError instead of leaving the
            // wait below to time out.
            public void onError(AuthenticationError error, AuthErrorResponse response) {
                throw new AssertionError("sign-in failed: " + error);
            }
        });
        await(in::get);
        String userId = NimbusAuthenticator.INSTANCE.getUserId();
        // Both migration flags, the second one for this user's id, are written before the
        // scheduler is told of the login.
        Preferences.getAppPreferences(app()).setNimbusMigrationCompleted(true);
        Preferences.getInkspaceAccountPreferences(app()).setUserNimbusMigrationCompleted(userId);
        CloudSyncSchedulerImpl.getInstance(app()).onLogin(userId);
        // Every note gets one layer whose strokes come from the same raw resource, so the notes
        // differ only in their titles; each asynchronous write is awaited before the next note is
        // built.
        for (String title : titles) {
            Note note = new Note(System.currentTimeMillis(), 0, 592, 864, MateConfiguration.getAppStream());
            Layer layer = new Layer(note, note.getCreationDate());
            note.addLayer(layer);
            try (InputStream strokes = app().getResources().openRawResource(R.raw.note_1)) {
                layer.setStrokes(new StrokeSerializer().deserialize(com.renreria.ink.utils.Utils.createNativeByteBuffer(strokes.readAllBytes()), layer));
            }
            note.setTitle(title);
            AtomicBoolean added = new AtomicBoolean();
            // The callback's second argument reports success; a failed write leaves added false
            // and the wait times out.
            DatabaseManager.getInstance(app()).addNote(note, (result, ok) -> added.set(ok));
            await(added::get);
        }
        // a sync as the library asks for it, awaited to its end
        String tag = "oneTimeWorkId@com.bravetec.montblanchub";
        // Work already carrying the tag is recorded first, so the wait below picks only the work
        // that startOneTimeSync enqueues and not a finished sync from an earlier test.
        Set<UUID> before = WorkManager.getInstance(app()).getWorkInfosByTag(tag).get().stream().map(WorkInfo::getId).collect(Collectors.toSet());
        CloudSyncSchedulerImpl.getInstance(app()).startOneTimeSync();
        AtomicReference<WorkInfo> done = new AtomicReference<>();
        await(() -> {
            try {
                WorkManager.getInstance(app()).getWorkInfosByTag(tag).get().stream()
                        .filter(w -> !before.contains(w.getId()) && w.getState().isFinished()).forEach(done::set);
            } catch (Exception e) {
                // The future's checked exceptions cannot leave the supplier, so they are rethrown
                // as an AssertionError.
                throw new AssertionError(e);
            }
            return done.get() != null;
        });
        assertEquals(WorkInfo.State.SUCCEEDED, done.get().getState());
        Preferences.getInkspaceAccountPreferences(app()).setCloudSyncEnabled(false);  // no later sync reloads the library
        CloudSyncSchedulerImpl.getInstance(app()).onSyncEnabledChanged();
        List<Note> notes = new ArrayList<>();
        AtomicBoolean loaded = new AtomicBoolean();
        DatabaseManager.getInstance(app()).loadNotes(result -> {
            // Notes are gathered in the order of the titles passed in, not the order the database
            // returns them, so syncedNotes(HARBOUR, SHOPPING).get(0) is the HARBOUR note; a title
            // stored twice adds both notes.
            for (String title : titles) result.stream().filter(n -> title.equals(n.getTitle())).forEach(notes::add);
            loaded.set(true);
        });
        await(loaded::get);
        // The search and video tests compare against getNimbusId, so every note must have one
        // after the sync.
        notes.forEach(n -> assertNotNull(n.getNimbusId()));
        return notes;
    }

    /** Launcher route into the library (storage granted, a share app installed), its list loaded. */
    LibraryActivity openLibrary() {
        AppPreferences preferences = Preferences.getAppPreferences(app());
        // These flags are set before the launcher is built; the open below fails unless the
        // launcher then starts LibraryActivity.
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName shareApp = new ComponentName("com.example.share", "com.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(shareApp);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(shareApp, filter);
        opened.add(Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LauncherActivity.class.getName())).setup());
        // Lets delayed tasks posted by the launcher run before open looks for the library's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LibraryActivity library = open(LibraryActivity.class);
        // Only the adapter is awaited here; openPreview separately waits for the wanted note to
        // appear in it.
        await(() -> ((RecyclerView) library.findViewById(R.id.rv_library)).getAdapter() != null);
        return library;
    }

    /** Library -> tap the note -> its preview, with its page shown. */
    PreviewActivity openPreview(Note note) {
        RecyclerView list = openLibrary().findViewById(R.id.rv_library);
        List<LibraryNote> items = ((LibraryRecyclerViewAdapter) list.getAdapter()).getNotes();
        // A one-element array lets the lambda store the position; header rows are skipped, notes
        // are matched by identifier and the last match wins.
        int[] position = {-1};
        await(() -> {
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isHeader() && items.get(i).getNote().getIdentifier().equals(note.getIdentifier())) position[0] = i;
            }
            return position[0] >= 0;
        });
        // Scrolling and idling bind a view holder for the row, without which
        // findViewHolderForAdapterPosition can return null for a row that is off screen.
        list.scrollToPosition(position[0]);
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.findViewHolderForAdapterPosition(position[0]).itemView;
        // The thumbnail is clicked only once the row's progress view is no longer visible.
        await(() -> item.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        click(item.findViewById(R.id.img_file_thumb));
        PreviewActivity preview = open(PreviewActivity.class);
        PreviewView view = preview.findViewById(R.id.view_preview);
        // The preview counts as ready once the current page's image view has a drawable.
        await(() -> view.getCurrentView() != null && ((ImageView) view.getCurrentView().findViewById(R.id.preview_image_note)).getDrawable() != null);
        return preview;
    }

    /** Share button, then the format in the export sheet it opens. */
    static void export(PreviewActivity preview, int formatId) {
        click(preview.findViewById(R.id.btn_share));
        View item = null;
        // The share click must come first because it opens the sheet; every fragment is checked
        // and the format view is taken from a DialogFragment whose dialog is showing, the last
        // such one listed winning.
        for (Fragment f : preview.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                item = ((DialogFragment) f).getDialog().findViewById(formatId);
            }
        }
        assertNotNull("export sheet shows the format", item);
        click(item);
    }

    static Intent awaitStarted() {
        Intent[] started = {null};
        // Returns the first activity start made after the last drain by open, consuming it from
        // the recorded queue.
        await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void searchForAWordFindsTheNoteThatHoldsIt() throws Exception {
        List<Note> notes = syncedNotes(HARBOUR, SHOPPING);
        LibraryActivity library = openLibrary();
        click(library.findViewById(R.id.btn_search));
        TextSearchActivity search = open(TextSearchActivity.class);
        // Lets the tasks the newly opened search screen posted run before the field is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EditText field = search.findViewById(R.id.text_search_toolbar_search_view);
        field.setText("walk");  // a word inside the title
        // Triggers the search as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.text_search_results_list);
        // Waits for any result, then requires exactly one: only HARBOUR contains "walk", and
        // notes.get(0) is the HARBOUR note.
        await(() -> results.getAdapter().getItemCount() > 0);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals(notes.get(0).getNimbusId(), ((TextSearchResultAdapter) results.getAdapter()).getNote(0).getNimbusId());

        // the row shows the whole title, then leads to the note's preview
        shadowOf(Looper.getMainLooper()).idle();
        View title = results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.firstLine);
        // A positive width shows the row was laid out; the text is read through ReflectionHelpers
        // from the view's field named text.
        assertTrue(title.getWidth() > 0);
        assertEquals(HARBOUR, ReflectionHelpers.getField(title, "text").toString());
        click(results.findViewHolderForAdapterPosition(0).itemView);
        PreviewActivity preview = open(PreviewActivity.class);
        PreviewView view = preview.findViewById(R.id.view_preview);
        // The note on the pager's current page must be the HARBOUR note, compared by local
        // identifier.
        Note shown = ((PreviewPagerAdapter) view.getNotesViewPager().getAdapter()).getNoteForPosition(view.getCurrentPage());
        assertEquals(notes.get(0).getIdentifier(), shown.getIdentifier());
    }

    @Test
    public void docExportWritesTheDocumentAndSharesIt() throws Exception {
        // SHOPPING is synced too, so the check at the end shows the export holds only the
        // previewed note.
        Note note = syncedNotes(HARBOUR, SHOPPING).get(0);
        PreviewActivity preview = openPreview(note);
        export(preview, R.id.library_overflow_menu_export_as_doc);
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser whose EXTRA_INTENT carries the send intent with the
        // DOCX MIME type and the file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is named after the ExportNote file name of the same note with ".docx"
        // appended.
        assertEquals(ExportNote.getAsExportNote(note, app()).getFileName() + ".docx", uri.getLastPathSegment());
        String text = null;
        // The URI is opened through the content resolver and read as a zip; only the entry
        // word/document.xml, which holds the body text, is kept.
        try (ZipInputStream zip = new ZipInputStream(app().getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("word/document.xml")) text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // HARBOUR must appear as one whole text run and SHOPPING nowhere; the failure message
        // prints the whole document XML.
        assertTrue(text, text.contains("<w:t>" + HARBOUR + "</w:t>"));
        assertTrue(!text.contains(SHOPPING));
    }

    @Test
    public void videoExportOpensTheNotesVideoPage() throws Exception {
        Note note = syncedNotes(HARBOUR, SHOPPING).get(0);
        PreviewActivity preview = openPreview(note);
        export(preview, R.id.library_overflow_menu_export_as_video);
        Intent browser = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page is addressed by the mate.server system property, then "/beta/video/", then the
        // note's getNimbusId from the sync.
        assertEquals(System.getProperty("mate.server") + "/beta/video/" + note.getNimbusId(), browser.getDataString());
    }

    /** Turns semantic ink on in the preview and waits for the shown page's entities. */
    OverlayPhotoViewContainer semanticInk(PreviewActivity preview) {
        click(preview.findViewById(R.id.btn_semantic_ink));
        PreviewView view = preview.findViewById(R.id.view_preview);
        // The overlay container is taken for the page shown at the click; the wait ends once
        // getOverlays is non-null, even if empty.
        OverlayPhotoViewContainer overlays = view.getOverlayViewForPage(view.getCurrentPage());
        await(() -> overlays.getOverlays() != null);
        return overlays;
    }

    @Test
    public void semanticInkFindsTheDetailsOfANameThatRedirects() throws Exception {
        // Lookups of "Shopping" are redirected to "Shopping (retail)", the only registered entry,
        // so one overlay shows the redirect was followed.
        WikipediaService.redirect("Shopping", "Shopping (retail)");
        WikipediaService.put("Shopping (retail)", "Shopping is the buying of goods.", "https://en.wikipedia.example/wiki/Shopping", null);
        OverlayPhotoViewContainer overlays = semanticInk(openPreview(syncedNotes(SHOPPING).get(0)));
        assertEquals(1, overlays.getOverlays().size());
    }

    @Test
    public void semanticInkShowsTheDetailsOfANameInTheNote() throws Exception {
        // The entry is registered before the note is synced and previewed.
        WikipediaService.put("Lisbon", "Lisbon is the capital of Portugal.", "https://en.wikipedia.example/wiki/Lisbon", null);
        Note note = syncedNotes(HARBOUR).get(0);
        PreviewActivity preview = openPreview(note);
        OverlayPhotoViewContainer overlays = semanticInk(preview);
        assertEquals(1, overlays.getOverlays().size());  // "Harbour" has no entry, "Lisbon" has

        // a tap on the entity's overlay shows its details
        View photo = overlays.getPhotoView();
        // A down and an up 50 ms apart at the centre of the photo view make a tap; the 500 ms of
        // looper time let the tap be handled and the details panel fill in.
        float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View details = preview.findViewById(R.id.semantic_details);
        // Title, abstract and link must match exactly what was registered with WikipediaService.
        assertEquals("Lisbon", ((TextView) details.findViewById(R.id.semanticDetailsTitleTv)).getText().toString());
        assertEquals("Lisbon is the capital of Portugal.", ((TextView) details.findViewById(R.id.semanticDetailsAbstractTextTv)).getText().toString());
        assertEquals("https://en.wikipedia.example/wiki/Lisbon", ((TextView) details.findViewById(R.id.semanticDetailsReferenceLinkTv)).getText().toString());
    }
}
