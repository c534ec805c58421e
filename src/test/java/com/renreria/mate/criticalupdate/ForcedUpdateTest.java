package com.renreria.mate.criticalupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renreria.mate.LauncherActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.AppPreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.replacement.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class ForcedUpdateTest {

    /**
     * Polls at most 100 times, 100 ms apart, so about 10 s. On timeout it returns quietly, and the
     * assertion that follows reports the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void dialogShowsOnlyWhenTheServerRequiresANewerVersion() throws Exception {
        ReplacementServer server = ReplacementServer.start(0);
        server.put("/app-data/app-versions.json", "{\"mate\":{\"android\":\"4.1.0\"}}");
        AppPreferences preferences = Preferences.getAppPreferences(RuntimeEnvironment.getApplication());

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The version is fetched in the background, so the test waits for it to reach the
        // preferences.
        idleUntil(() -> "4.1.0".equals(preferences.getAppMinVersion()));
        assertEquals("4.1.0", preferences.getAppMinVersion());
        // Boolean.TRUE.equals treats a value that was never posted (null) the same as false.
        assertFalse(Boolean.TRUE.equals(UpdateManager.INSTANCE.getUpdateRequired().getValue()));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The user leaves the app; meanwhile the minimum version is raised; back in the app, it is checked again.
        server.put("/app-data/app-versions.json", "{\"mate\":{\"android\":\"4.2\"}}");
        launcher.pause().stop();
        // A second of looper time runs what the stop posted before the launcher comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        launcher.restart().start().resume();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.renreria.mate.criticalupdate.R.string.force_update_dialog_message),
                message.getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // Leaving and coming back checks again; the dialog is shown once, not stacked on the first.
        launcher.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        launcher.restart().start().resume();
        // Waits for a dialog other than the first; if none comes, the count below still requires
        // that just one dialog is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        // Only dialogs still showing are counted, so the first dialog being dismissed and replaced
        // also passes; two at once fails.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
