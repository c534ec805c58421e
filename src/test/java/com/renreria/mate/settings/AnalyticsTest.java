/*
 * Checks the analytics switch in settings. Turning it off clears both the app preference and
 * Firebase's stored collection flag. A fresh launcher start then leaves collection off, and
 * turning the switch back on restores both.
 */
package com.renreria.mate.settings;

import static com.renreria.mate.settings.SettingsTest.app;
import static com.renreria.mate.settings.SettingsTest.await;
import static com.renreria.mate.settings.SettingsTest.click;
import static com.renreria.mate.settings.SettingsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.LauncherActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

/** In a class of its own: Firebase keeps its state with the first app of the process. */
@RunWith(MateTestRunner.class)
public class AnalyticsTest {

    /** Firebase Analytics' own record of whether collection is on. */
    static Object collecting() {
        // Reads the flag from Firebase's shared-preferences file; the value is null until one has
        // been written, which is why callers compare against Boolean.FALSE or TRUE instead of
        // unboxing.
        return app().getSharedPreferences("com.google.android.gms.measurement.prefs", 0).getAll().get("measurement_enabled_from_api");
    }

    @Test
    public void analyticsSwitchTurnsCollectionOffAndAStartKeepsItOff() throws Exception {
        SettingsActivity settings = SettingsTest.open(null);
        click(settings.findViewById(R.id.txt_settings_item_about));
        click(settings.findViewById(R.id.settings_about_txt_link_3));
        await(() -> shown(settings, "fragment_SettingsGoogleAnalytics"));
        SwitchCompat analytics = settings.findViewById(R.id.settings_google_analytics_switch);
        // The switch starts checked, so the first click turns analytics off.
        assertTrue(analytics.isChecked());

        analytics.performClick();
        assertFalse(Preferences.getAppPreferences(app()).isGoogleAnalyticsEnabled());
        await(() -> Boolean.FALSE.equals(collecting()));

        // The start's analytics check turns collection on only while the preference allows it.
        Robolectric.buildActivity(LauncherActivity.class, new Intent(app(), LauncherActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A real sleep on top of the looper advance leaves time for work on other threads before
        // the flag is read.
        Thread.sleep(1000);
        // A plain assertion rather than await: the flag must still be FALSE after the wait, not
        // merely become it.
        assertEquals(Boolean.FALSE, collecting());

        analytics.performClick();
        assertTrue(Preferences.getAppPreferences(app()).isGoogleAnalyticsEnabled());
        await(() -> Boolean.TRUE.equals(collecting()));
    }
}
