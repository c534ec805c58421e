/*
 * Tests the template manager under Robolectric across three flows. A one-page portrait PDF is
 * imported as a custom template, PDFs with two pages or a landscape page are refused, and a
 * template picked from a note's preview changes that note's background. PDFs are built on the fly
 * with pdfbox and handed in through receiveResult, while the listed templates are read from the
 * screen's TemplateViewModel. Each test checks the UI as well as stored state: the template
 * database, the note database or the cache directory.
 */
package com.renreria.mate.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.room.paging.LimitOffsetDataSource;

import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.PreviewActivity;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.model.LibraryNote;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.SettingsActivity;
import com.renreria.mate.templates.model.Template;
import com.renreria.mate.templates.persistence.TemplateDatabase;
import com.renreria.mate.templates.persistence.data.TemplateEntity;
import com.renreria.mate.templates.viewmodel.TemplateViewModel;
import com.renreria.mate.uicommon.utils.SingleClickListener;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(MateTestRunner.class)
public class TemplatesTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Same polling as in SettingsTest: up to ten seconds of wall time, advancing the main looper
     * 50 ms between checks.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void click(View view) {
        // Clears the debounce state so back-to-back clicks each reach their listener, and fails if
        // the view has no click listener.
        SingleClickListener.Companion.setLastClickTime(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PDF of pages of w x h points filled with red, made with pdfbox. */
    static File pdf(String name, int pages, float w, float h) throws IOException {
        // pdfbox on Android needs its resources loaded before a document is built.
        PDFBoxResourceLoader.init(app());
        File file = new File(app().getFilesDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(w, h));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // Each page is filled edge to edge with a strong red, so the rendered template
                    // and thumbnail can later be checked by the colour of one pixel; w and h are
                    // in PDF points, so a width greater than the height gives a landscape page.
                    content.setNonStrokingColor(220, 20, 20);
                    content.addRect(0, 0, w, h);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    static Fragment manager(TemplateActivity activity) {
        // The nav host's primary navigation fragment is the destination on screen; both the view
        // model and the first-use info view are reached through it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.templatesNavHost).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The templates the list shows, as the screen's view model holds them. */
    static List<Template> listed(TemplateActivity activity) {
        PagedList<Template> list = new ViewModelProvider(manager(activity)).get(TemplateViewModel.class).getTemplates().getValue();
        // getValue is null until the paged list has been delivered; returning an empty copy lets
        // await simply compare sizes.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static List<String> ids(List<Template> templates) {
        List<String> ids = new ArrayList<>();
        for (Template t : templates) ids.add(t.getId());
        return ids;
    }

    static AlertDialog awaitDialog() {
        // Checks both type and isShowing, so an earlier or dismissed dialog is not taken for the
        // one expected.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Before
    public void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void importedPdfPageIsListedAfterTheBasicTemplatesAndSurvivesARestart() throws IOException {
        // Turned back on so the first add shows the introduction, whatever an earlier test left
        // behind.
        Preferences.getAppPreferences(app()).setAddTemplateFte(true); // as installed (preferences outlive a test)
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, ActivityHelper.intentTo(Activities.Settings.INSTANCE)).setup().get();
        click(settings.findViewById(R.id.txt_settings_item_templates));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(TemplateActivity.class.getName(), started.getComponent().getClassName());
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, started).setup().get();
        // Only the two basic templates exist before any import, blank first and lined second.
        await(() -> listed(activity).size() == 2);
        assertEquals(List.of("__blank__", "__lined__"), ids(listed(activity)));

        // The first add shows the introduction; the picker opens when it is closed.
        click(activity.findViewById(R.id.addTemplateFab));
        click(manager(activity).requireView().findViewById(R.id.infoOkBtn));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is launched as a chooser, so the requested MIME type sits on the wrapped
        // EXTRA_INTENT.
        assertEquals("application/pdf", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Closing the introduction clears the first-use flag, so later adds go straight to the
        // picker.
        assertFalse(Preferences.getAppPreferences(app()).isAddTemplateFte());
        // Delivers the picker's result directly: a one-page portrait PDF given as a file URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf("grid.pdf", 1, 595, 842))));

        AlertDialog naming = awaitDialog();
        ((EditText) naming.findViewById(R.id.templateName)).setText("Grid");
        click(naming.getButton(DialogInterface.BUTTON_POSITIVE));
        await(() -> listed(activity).size() == 3);
        // The import is appended after the basic templates, at index 2.
        Template imported = listed(activity).get(2);
        assertEquals("Grid", imported.getName());
        assertEquals(Template.Type.CUSTOM, imported.getType());
        for (String path : new String[]{imported.getTemplatePath(), imported.getThumbPath()}) {
            Bitmap image = BitmapFactory.decodeFile(path);
            int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
            // The thresholds leave room for rendering and scaling, and the hex value in the
            // message shows the pixel actually read.
            assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 180 && Color.green(pixel) < 70);
        }
        RecyclerView list = activity.findViewById(R.id.templatesRv);
        // Five adapter items: two headers plus three templates, which puts the imported one at
        // position 4.
        assertEquals(5, list.getAdapter().getItemCount()); // two headers
        TextView title = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.templateTitle);
        assertEquals("Grid", title.getText().toString());

        // A new database instance on the app's database file reads the three templates back.
        String file = TemplateDatabase.Companion.getDatabase(app()).getOpenHelper().getWritableDatabase().getPath();
        // The path comes from the app's own database so this instance opens the same file;
        // allowMainThreadQueries is needed because loadRange runs synchronously on the test
        // thread.
        TemplateDatabase reopened = Room.databaseBuilder(app(), TemplateDatabase.class, file).allowMainThreadQueries().build();
        // The DAO's paging factory creates a LimitOffsetDataSource, whose loadRange reads up to
        // ten rows at once, enough to see all three.
        List<TemplateEntity> stored = ((LimitOffsetDataSource<TemplateEntity>) reopened.templateDao().getAllTemplates().create()).loadRange(0, 10);
        reopened.close();
        assertEquals(3, stored.size());
        assertEquals(imported.getId(), stored.get(2).getId());
        assertEquals("Grid", stored.get(2).getName());
        assertEquals(imported.getTemplatePath(), stored.get(2).getTemplatePath());
    }

    static void assertRefused(int message) {
        AlertDialog error = awaitDialog();
        // The message must equal the given string resource, which tells which rule refused the
        // file.
        assertEquals(app().getString(message), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void twoPageAndLandscapePdfsAreRefused() throws IOException {
        // Two pages, shared from another app through the manifest's SEND filter.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app(), TemplateActivity.class).setType("application/pdf");
        share.setClipData(ClipData.newRawUri(null, Uri.fromFile(pdf("two.pdf", 2, 595, 842))));
        Robolectric.buildActivity(TemplateActivity.class, share).setup();
        assertRefused(R.string.template_error_dialog_pdf_more_than_one_page);

        // A landscape page, picked with the add button.
        Preferences.getAppPreferences(app()).setAddTemplateFte(false);
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, ActivityHelper.intentTo(Activities.TemplateManager.INSTANCE)).setup().get();
        await(() -> listed(activity).size() == 2);
        click(activity.findViewById(R.id.addTemplateFab));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf("wide.pdf", 1, 842, 595))));
        assertRefused(R.string.template_error_dialog_pdf_not_portrait);

        // Advances a second so that any delayed work would have reached the list before its size
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, listed(activity).size());
        assertEquals(0, app().getCacheDir().list((dir, name) -> name.endsWith(".pdf")).length); // the copies are deleted
    }

    @Test
    public void templatePickedInThePreviewBecomesTheNoteBackground() {
        // A single-layer note on the blank template, saved through DatabaseManager so the library
        // has a note to open.
        Note note = new Note(1_600_000_000_000L, 0, 592, 864, MateConfiguration.getAppStream());
        note.setTemplateId("__blank__");
        note.addLayer(new Layer(note, 1_600_000_000_000L));
        // A one-element array lets the callback lambda set a flag that await can read.
        boolean[] saved = {false};
        DatabaseManager.getInstance(app()).addNote(note, (result, ok) -> saved[0] = ok);
        await(() -> saved[0]);

        AppPreferences preferences = Preferences.getAppPreferences(app());
        // With set-up marked done, the launcher goes on to the library, whose start intent is
        // taken from the app below.
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        Robolectric.buildActivity(LauncherActivity.class, new Intent(app(), LauncherActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        RecyclerView notes = library.findViewById(R.id.rv_library);
        await(() -> notes.getAdapter() != null && ((LibraryRecyclerViewAdapter) notes.getAdapter()).getNotes().size() == 2);
        List<LibraryNote> rows = ((LibraryRecyclerViewAdapter) notes.getAdapter()).getNotes();
        // Skips a header row if one comes first, so the view found is the note's.
        View row = notes.findViewHolderForAdapterPosition(rows.get(0).isHeader() ? 1 : 0).itemView;
        await(() -> row.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        click(row.findViewById(R.id.img_file_thumb));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();

        click(preview.findViewById(R.id.btn_overflow));
        // The overflow menu is a dialog, so its templates item is found through the dialog
        // window's decor view.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.preview_overflow_menu_templates));
        ShadowActivity.IntentForResult change = shadowOf(preview).getNextStartedActivityForResult();
        // The preview opens the template screen with the note's current template id under
        // CHANGE_TEMPLATE, which also makes the change menu visible.
        assertEquals("__blank__", change.intent.getStringExtra("CHANGE_TEMPLATE"));
        TemplateActivity activity = Robolectric.buildActivity(TemplateActivity.class, change.intent).setup().get();
        await(() -> listed(activity).size() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.changeTemplateMenu).getVisibility());
        RecyclerView list = activity.findViewById(R.id.templatesRv);
        // Position 2 counts a header at 0 and the blank template at 1.
        click(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.templateView)); // the lined template
        click(activity.findViewById(R.id.btnAcceptChange));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The template screen's result is handed back to the preview, which then stores the new
        // template for the note.
        shadowOf(preview).receiveResult(change.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());

        String[] storedTemplate = {null};
        // loadNotes is asynchronous, so each poll starts a fresh load and advances the main looper
        // for its callback; result.get(0) is the only note saved.
        await(() -> {
            DatabaseManager.getInstance(app()).loadNotes(result -> storedTemplate[0] = result.get(0).getTemplateId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "__lined__".equals(storedTemplate[0]);
        });
        String background = TemplateProvider.getInstance(app()).getTemplateUri(storedTemplate[0]).blockingGet();
        // The background URI resolved for the stored id must equal the file path of the lined
        // template, index 1 in the list.
        assertEquals(listed(activity).get(1).getTemplatePath(), background);
    }
}
