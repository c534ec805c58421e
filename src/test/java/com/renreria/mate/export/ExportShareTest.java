/*
 * Holds the shared helpers for the export tests and runs one test that exports a single previewed
 * note as PDF, PNG, JPEG, ink file and SVG. The helpers store a note through DatabaseManager, open
 * the library from the launcher with its setup flags set, and tap into the preview. They then pick
 * a format from the export sheet, capture the chooser's SEND intent and read the shared file back
 * through the ContentResolver. Waiting combines real sleeps with main-looper idling. The checks
 * parse each output: PDF fill bounds, image pixels, zip entries holding ink paths and JSON, and
 * SVG path data.
 */
package com.renreria.mate.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.serialization.InkDecoder;
import com.renreria.mate.LauncherActivity;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.PreviewActivity;
import com.renreria.mate.R;
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.mate.preferences.Preferences;
import com.renreria.nimbus.authentication.NimbusAuthenticator;
import com.renreria.nimbus.authentication.listeners.AuthenticationListener;
import com.renreria.nimbus.authentication.models.requests.LoginRequest;
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse;
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse;
import com.renreria.nimbus.authentication.utils.AuthenticationError;
import com.renreria.replacement.SignInService;
import com.tom_roush.pdfbox.contentstream.operator.Operator;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Export of a previewed note in each format, handed to the share chooser through the app's FileProvider. */
@RunWith(MateTestRunner.class)
public class ExportShareTest {

    // Two strokes (x1, y1, x2, y2 in note DP) on an A4 note (864 x 1188 DP; images and PDF pages 2551 x 3508).
    static final float[][] STROKES = {{100, 100, 700, 100}, {100, 500, 700, 900}};
    /**
     * Scale from note DP to output pixels, about 2.953 on both axes. For example, x 400 maps to
     * about 1181 and y 100 to about 295.
     */
    static final float SX = 2551f / 864, SY = 3508f / 1188;

    static Application app() {
        // The Robolectric application, used for resources, preferences, the package manager and
        // checks on started activities.
        return RuntimeEnvironment.getApplication();
    }

    /** Real time passes too: the app's click guards and its background tasks run on the wall clock. */
    static void pause(long ms) {
        try {
            // Sleeps first so wall-clock checks see the time pass, then advances the main looper
            // by the same span so work posted within it runs.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier condition) {
        // Polls up to 300 times with pause(100) in between, about 30 seconds of wall and looper
        // time, before failing.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            pause(100);
        }
        throw new AssertionError("timed out");
    }

    /** A note drawn as the editor saves it: one layer, a stroke per line, stored through DatabaseManager. */
    static Note putNote(long created, float[]... lines) {
        Note note = new Note(created, 0, 864, 1188, MateConfiguration.getAppStream());
        Layer layer = new Layer(note, created);
        note.addLayer(layer);
        for (float[] l : lines) {
            // Each line becomes four stride-3 samples (x, y, width 8) with both ends repeated. For
            // example, {100,100,700,100} gives 100,100,8, 100,100,8, 700,100,8, 700,100,8, which
            // is 12 floats, the pointsSize passed on.
            float[] xyw = {l[0], l[1], 8, l[0], l[1], 8, l[2], l[3], 8, l[2], l[3], 8};
            layer.addStroke(new StrokeBuilder().setParent(layer).setColor(Color.BLACK).setWidth(8).setStride(3)
                    .setBlendMode(BlendMode.BLENDMODE_NORMAL).setPoints(FloatBuffer.wrap(xyw)).setPointsSize(xyw.length).build());
        }
        AtomicBoolean saved = new AtomicBoolean();
        // addNote reports through a callback, so the helper blocks on the flag; a failed save
        // leaves it false and await eventually times out.
        DatabaseManager.getInstance(app()).addNote(note, (result, ok) -> saved.set(ok));
        await(saved::get);
        return note;
    }

    /** Launcher route into the library (onboarding done, storage granted, a share app installed), with its list shown. */
    static LibraryActivity openLibrary() {
        AppPreferences preferences = Preferences.getAppPreferences(app());
        // These flags mark the EULA, onboarding and content migration as done; the assertion below
        // requires the launcher to start LibraryActivity next.
        preferences.setOnEulaAccepted(true);
        preferences.setOnBoardingCompleted(true);
        preferences.setBravetecContentMigrationCompleted(true);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Alongside the storage grant, a dummy activity is registered that accepts SEND and
        // SEND_MULTIPLE for any MIME type, so share intents have a target to resolve to.
        ComponentName shareApp = new ComponentName("com.example.share", "com.example.share.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(shareApp);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(shareApp, filter);
        // Robolectric records started activities instead of launching them, so the launcher's
        // chosen intent is taken from the queue and built into a real LibraryActivity.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), LauncherActivity.class.getName())).setup();
        pause(600);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
        // The list and its adapter appear asynchronously, so the library is returned only once
        // both exist.
        await(() -> libraryList(library) != null && libraryList(library).getAdapter() != null);
        return library;
    }

    static RecyclerView libraryList(LibraryActivity library) {
        return library.findViewById(R.id.rv_library);
    }

    /** The note's thumbnail in the library list, once laid out. */
    static View thumbnail(LibraryActivity library, Note note) {
        RecyclerView list = libraryList(library);
        List<?> items = ((LibraryRecyclerViewAdapter) list.getAdapter()).getNotes();
        // A one-element array lets the lambda write the index. Each pass keeps the last matching
        // index, and the scan repeats until the note has reached the adapter.
        int[] position = {-1};
        await(() -> {
            for (int i = 0; i < items.size(); i++) {
                Note n = ((com.renreria.mate.model.LibraryNote) items.get(i)).getNote();
                if (n != null && n.getIdentifier().equals(note.getIdentifier())) position[0] = i;
            }
            return position[0] >= 0;
        });
        // Scrolling and then idling lets the RecyclerView bind a holder for that row; for an
        // unbound row, findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position[0]);
        pause(100);
        return list.findViewHolderForAdapterPosition(position[0]).itemView.findViewById(R.id.img_file_thumb);
    }

    /** Taps (again while its thumbnail is still loading) until the click gets through. */
    static void tapUntil(View view, BooleanSupplier done) {
        for (int i = 0; i < 20; i++) {
            // Waits 600 ms before each tap so a click guard accepts it, then 100 ms for its
            // effect. At most 20 tries, about 14 seconds.
            pause(600);
            view.performClick();
            pause(100);
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("tap not taken");
    }

    /** Library -> tap the note -> its preview. */
    static PreviewActivity openPreview(Note note) {
        LibraryActivity library = openLibrary();
        Intent[] started = {null};
        tapUntil(thumbnail(library, note), () -> {
            // getNextStartedActivity removes the intent from the queue, so the first one seen is
            // latched in started[0] and later polls don't lose it.
            if (started[0] == null) started[0] = shadowOf(app()).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(PreviewActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, started[0]).setup().get();
    }

    /** Taps the share button, then the format in the export sheet it opens. */
    static void chooseFormat(FragmentActivity host, View shareButton, int formatId) {
        pause(600);
        shareButton.performClick();
        pause(600);
        View item = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Only a DialogFragment whose dialog is showing counts; if several are showing, the
            // last one in the manager's list wins.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                item = ((DialogFragment) f).getDialog().findViewById(formatId);
            }
        }
        assertNotNull("export sheet shows the format", item);
        item.performClick();
    }

    /** The chooser the export opens; returns the SEND intent inside it. */
    static Intent awaitShare() {
        Intent[] chooser = {null};
        // The assignment inside the condition keeps the first started intent, which must be a
        // chooser wrapping the real SEND intent.
        await(() -> (chooser[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // This read grant is what lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    /** The shared file, read through the FileProvider as the receiving app reads it. */
    static byte[] read(Uri uri) throws Exception {
        // The file must be shared as a content URI under the app's FileProvider authority, and
        // reading through the ContentResolver goes through that provider.
        assertEquals("content", uri.getScheme());
        assertEquals(app().getString(R.string.file_provider_authority), uri.getAuthority());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static Uri sharedUri(Intent send, String type) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // Single-file shares carry one Uri in EXTRA_STREAM; the multi-file PNG export in
        // ExportSelectionTest reads a list instead.
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The bounds of each filled path on each page of the PDF. */
    static List<List<RectF>> pdfFills(byte[] pdf) throws Exception {
        List<List<RectF>> pages = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDPage page : document.getPages()) {
                // Every page must be 2551 x 3508, the same size as the image exports.
                assertEquals(2551, page.getMediaBox().getWidth(), 0.5);
                assertEquals(3508, page.getMediaBox().getHeight(), 0.5);
                List<RectF> fills = new ArrayList<>();
                List<Float> operands = new ArrayList<>();
                RectF bounds = null;
                PDFStreamParser parser = new PDFStreamParser(page);
                parser.parse();
                // Content-stream tokens list operands before their operator, so numbers are
                // buffered until the next non-number token and cleared after it.
                for (Object token : parser.getTokens()) {
                    if (token instanceof COSNumber) {
                        operands.add(((COSNumber) token).floatValue());
                        continue;
                    }
                    String op = token instanceof Operator ? ((Operator) token).getName() : "";
                    // Bounds grow from each x, y pair of moveto (m) and curveto (c). Operands of
                    // any other operator, such as l, are dropped without widening the bounds.
                    if (op.equals("m") || op.equals("c")) {
                        for (int i = 0; i + 1 < operands.size(); i += 2) {
                            if (bounds == null) bounds = new RectF(operands.get(i), operands.get(i + 1), operands.get(i), operands.get(i + 1));
                            bounds.union(operands.get(i), operands.get(i + 1));
                        }
                    } else if (op.equals("f*") && bounds != null) {
                        fills.add(bounds);
                        bounds = null;
                    }
                    operands.clear();
                }
                pages.add(fills);
            }
        }
        return pages;
    }

    /** Each fill lies where its stroke is, mapped onto the page (PDF y runs upwards). */
    static void assertFillsAt(List<RectF> fills, float[]... strokes) {
        // Fills are matched to strokes by index, so paths must appear in stroke order.
        assertEquals(strokes.length, fills.size());
        for (int i = 0; i < strokes.length; i++) {
            float[] s = strokes[i];
            assertEquals((s[0] + s[2]) / 2 * SX, fills.get(i).centerX(), 15);
            // PDF y runs upward, so y is flipped. For {100,100,700,100}, the expected centre x is
            // 400*SX ≈ 1181 and y is 3508 - 100*SY ≈ 3213. The expected width is (600 + 8)*SX ≈
            // 1795, the 8 matching putNote's stroke width.
            assertEquals(3508 - (s[1] + s[3]) / 2 * SY, fills.get(i).centerY(), 15);
            assertEquals((Math.abs(s[2] - s[0]) + 8) * SX, fills.get(i).width(), 30);
        }
    }

    /** Ink where the strokes' middles are, none far from them. */
    static void assertInkAtStrokes(Bitmap image) {
        assertEquals(2551, image.getWidth());
        assertEquals(3508, image.getHeight());
        for (float[] s : STROKES) {
            // The pixel under each stroke's midpoint must be nearly opaque and dark in all three
            // colour channels.
            int ink = image.getPixel((int) ((s[0] + s[2]) / 2 * SX), (int) ((s[1] + s[3]) / 2 * SY));
            assertTrue(Color.alpha(ink) > 200 && Color.red(ink) < 80 && Color.green(ink) < 80 && Color.blue(ink) < 80);
        }
        // (1275, 3300) lies below both strokes, whose lowest point maps to about y 2657, so it
        // must be either mostly transparent or light.
        int blank = image.getPixel(1275, 3300);
        assertTrue(Color.alpha(blank) < 50 || Color.red(blank) > 200);
    }

    static File shareFolder() {
        // Folder under app-specific external storage that exports write into; the tests list it
        // and replace it directly.
        return new File(app().getExternalFilesDir(null), "share");
    }

    @Test
    public void previewExportsEachFormatAndSharesTheFile() throws Exception {
        Note note = putNote(1_600_000_000_000L, STROKES);
        PreviewActivity preview = openPreview(note);
        View share = preview.findViewById(R.id.btn_share);

        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_pdf);
        Uri uri = sharedUri(awaitShare(), "application/pdf");
        String fileName = ExportNote.getAsExportNote(note, app()).getFileName();
        assertEquals(fileName + ".pdf", uri.getLastPathSegment());
        List<List<RectF>> pages = pdfFills(read(uri));
        assertEquals(1, pages.size());
        assertFillsAt(pages.get(0), STROKES);

        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_png);
        uri = awaitShare().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(fileName + ".png", uri.getLastPathSegment());
        byte[] png = read(uri);
        // Second byte of the PNG signature, a cheap format check before decoding.
        assertEquals('P', png[1]);
        assertInkAtStrokes(BitmapFactory.decodeByteArray(png, 0, png.length));

        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_image);
        uri = sharedUri(awaitShare(), "image/jpg");
        assertEquals(fileName + ".jpeg", uri.getLastPathSegment());
        byte[] jpeg = read(uri);
        // Second byte of the JPEG start-of-image marker. The shared type is image/jpg while the
        // file name ends in .jpeg.
        assertEquals((byte) 0xD8, jpeg[1]);
        assertInkAtStrokes(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        // each export replaces the previous one in the share folder
        assertEquals(1, shareFolder().list().length);

        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_ink_file);
        uri = sharedUri(awaitShare(), "application/will");
        assertEquals(fileName + ".will", uri.getLastPathSegment());
        int strokes = 0;
        JSONObject document = null;
        // The ink file is a zip: document.json holds the section metadata, and every other entry
        // is decoded as ink path data.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(uri)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                byte[] data = zip.readAllBytes();
                if (entry.getName().equals("document.json")) {
                    document = new JSONObject(new String(data, StandardCharsets.UTF_8));
                } else {
                    // InkDecoder gets a direct little-endian buffer rewound to position 0; each
                    // successful decodeNextPath counts one stroke, summed over all entries.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put(data).position(0);
                    InkDecoder decoder = new InkDecoder(buffer);
                    while (decoder.decodeNextPath()) strokes++;
                }
            }
        }
        assertEquals(STROKES.length, strokes);
        JSONObject section = document.getJSONArray("sections").getJSONObject(0);
        // The single section is sized in note DP, 864 x 1188, not in exported pixels.
        assertEquals(1, document.getJSONArray("sections").length());
        assertEquals(864, section.getInt("width"));
        assertEquals(1188, section.getInt("height"));

        // SVG asks a signed-out user to log in and exports nothing
        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_svg);
        pause(1000);
        // The login prompt is found by LibraryDialogFragment's class name used as a tag. The
        // folder's only file must still be the earlier .will export.
        DialogFragment login = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag(LibraryDialogFragment.class.getName());
        assertNotNull(login);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(shareFolder().list()[0].endsWith(".will"));
        login.dismiss();
        SignInService.addUser("ink@example.com", "Secret-123", "Ink", "Writer", "DE");
        // A user is registered with SignInService and a login is requested directly; onError
        // leaves the flag unset, so a failed login ends in await's timeout.
        AtomicBoolean loggedIn = new AtomicBoolean();
        NimbusAuthenticator.INSTANCE.requestLogin$app(new LoginRequest("ink@example.com", "Secret-123"), new AuthenticationListener<AuthTokenResponse>() {
            @Override
            public void onSuccess(AuthTokenResponse result) {
                loggedIn.set(true);
            }

            @Override
            public void onError(AuthenticationError error, AuthErrorResponse response) {
            }
        });
        await(loggedIn::get);
        chooseFormat(preview, share, R.id.library_overflow_menu_export_as_svg);
        uri = sharedUri(awaitShare(), "image/svg+xml");
        assertEquals(fileName + ".svg", uri.getLastPathSegment());
        org.w3c.dom.Document svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(read(uri)));
        assertEquals("svg", svg.getDocumentElement().getTagName());
        NodeList paths = svg.getElementsByTagName("path");
        assertEquals(STROKES.length, paths.getLength());
        for (int i = 0; i < paths.getLength(); i++) {
            // Each d attribute must be one moveto followed by curveto data using only digits,
            // dots, spaces and C, so no minus signs or other commands are allowed.
            assertTrue(((org.w3c.dom.Element) paths.item(i)).getAttribute("d").matches("M [0-9.]+ [0-9.]+ C [0-9. C]+"));
        }
    }
}
