/*
 * Drives a recognition-language download end to end under Robolectric, using the app, await and
 * click helpers from ExportAsTextTest. It fakes a validated Wi-Fi network and registers a zipped
 * de_DE package with LanguagePackageService. It then picks German in the settings' export-language
 * list and confirms. Once the account preferences name de_DE and no download is marked running,
 * each packaged file is compared byte for byte with the file found under the app's files
 * directory.
 */
package com.renreria.mate.recognition;

import static com.renreria.mate.recognition.ExportAsTextTest.app;
import static com.renreria.mate.recognition.ExportAsTextTest.await;
import static com.renreria.mate.recognition.ExportAsTextTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.renreria.mate.MateTestRunner;
import com.renreria.mate.R;
import com.renreria.mate.language.HWRLanguage;
import com.renreria.mate.preferences.InkSpaceAccountPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.SettingsActivity;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.replacement.LanguagePackageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Download of a recognition language from the settings' export-language screen. */
@RunWith(MateTestRunner.class)
public class LanguageDownloadTest {

    @Test
    public void chosenLanguageIsDownloadedUnpackedWhereTheEngineLooksAndSet() throws IOException {
        // A validated network, as the download's CONNECTED constraint asks for.
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // Both the NetworkInfo and the NetworkCapabilities of the active network are set, so a
        // connectivity check through either API sees a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);

        // The German package: directories first, as it is unpacked in entry order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("recognition-assets/conf/de_DE.conf", "Bundle-Name: de_DE\nName: Text\n".getBytes());
        files.put("recognition-assets/resources/de_DE/de_DE-ak-cur.res", new byte[]{1, 2, 3, 4, 5});
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String dir : new String[]{"recognition-assets/", "recognition-assets/conf/", "recognition-assets/resources/", "recognition-assets/resources/de_DE/"}) {
                out.putNextEntry(new ZipEntry(dir));
            }
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                out.putNextEntry(new ZipEntry(f.getKey()));
                // No closeEntry call is needed between entries: putNextEntry closes the previous
                // one, and closing the stream in try-with-resources finishes the archive before
                // toByteArray reads it.
                out.write(f.getValue());
            }
        }
        // The package bytes are registered under de_DE, the same key the loop below searches the
        // language list for.
        LanguagePackageService.put("de_DE", zip.toByteArray());

        // Settings > Export language > Deutsch > Done > OK
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, ActivityHelper.intentTo(Activities.Settings.INSTANCE)).setup().get();
        click(settings.findViewById(R.id.txt_settings_export_language));
        // Polls until the list view exists and has an adapter, since items can only be read after
        // both are in place.
        await(() -> settings.findViewById(R.id.hwr_language_list) != null && ((ListView) settings.findViewById(R.id.hwr_language_list)).getAdapter() != null);
        ListView list = settings.findViewById(R.id.hwr_language_list);
        ListAdapter languages = list.getAdapter();
        int german = 0;
        while (!((HWRLanguage) languages.getItem(german)).getKey().equals("de_DE")) german++;
        // The view comes from the adapter and the index doubles as the id, so the click reaches
        // the list's item-click listener as a tap would.
        list.performItemClick(languages.getView(german, null, list), german, german);
        click(settings.findViewById(R.id.settings_toolbar_action_done));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));

        InkSpaceAccountPreferences account = Preferences.getInkspaceAccountPreferences(app());
        // Waits for both the stored language and the cleared downloading flag, so the file checks
        // below run only once the download is reported finished.
        await(() -> "de_DE".equals(account.getCloudHWRLanguage()) && !account.getIsDownloadingExportLanguage());
        File assets = new File(app().getFilesDir(), "recognition-assets");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // Zip entry names are relative to the files directory, so each key maps straight to
            // the path it must be unpacked to.
            assertArrayEquals(f.getValue(), Files.readAllBytes(new File(app().getFilesDir(), f.getKey()).toPath()));
        }
        // recognition-assets must hold exactly two entries, conf and resources, so nothing beyond
        // the package's own top-level directories was unpacked there.
        assertEquals(2, assets.list().length);
    }
}
