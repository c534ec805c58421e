/*
 * Logs in through LoginTest's helpers, then revokes the user on SignInService. It then hands
 * LoginTest.lastIntent back to the library, which starts the post-login sync. The test expects the
 * session-expired dialog, whose yes button reopens login with the email preset and locked.
 * connectNetwork must run first, so the sync work finds the network it waits for.
 */
package com.renreria.nimbus.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.view.CustomDialog;
import com.renreria.replacement.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class SessionExpiryTest {

    /** A validated network, as WorkManager's network constraint asks for. */
    static void connectNetwork() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The last arguments mark the connected Wi-Fi network as available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Binding the capabilities to the network getActiveNetwork returns lets lookups for the
        // active network find them.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Gives null for a dialog that is not a CustomDialog or not showing, and for a null dialog,
     * since instanceof is false for null.
     */
    static String titleOf(Dialog dialog) {
        TextView title = dialog instanceof CustomDialog && dialog.isShowing() ? dialog.findViewById(com.renreria.mate.R.id.txt_dialog_title) : null;
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void refusedRefreshShowsTheExpiredSessionDialogWhichLeadsBackToLogin() throws Exception {
        connectNetwork();
        String email = "eve@example.org";
        String userId = SignInService.addUser(email, "Night-owls-5", "Eve", "Ink", "IT");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Preferences.getInkspaceAccountPreferences(library).setUserNimbusMigrationCompleted(userId);
        LoginActivity login = LoginTest.logIn(library, email, "Night-owls-5");
        LoginTest.waitFor(login::isFinishing);

        // The server ends the session: the sync that starts on login is refused and so is the refresh.
        SignInService.revoke(email);
        // Handing the login result to the library starts the sync, now against a revoked session.
        shadowOf(library).receiveResult(LoginTest.lastIntent, 65356, null);
        String title = library.getString(com.renreria.mate.R.string.dialog_session_expired_title);
        // Unauthorized syncs are retried with WorkManager's back-off, which counts in real time (10 + 20 + 30 s).
        long end = System.currentTimeMillis() + 120_000;
        // Each pass advances the main looper by 10 s and sleeps 100 ms. It stops when the latest
        // dialog has the expected title or 120 s of real time have passed, and the assertion below
        // fails if the dialog never came.
        while (!title.equals(titleOf(ShadowDialog.getLatestDialog())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, titleOf(dialog));

        dialog.findViewById(com.renreria.mate.R.id.btn_yes).performClick();
        Intent next = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // btn_yes starts LoginActivity for result with the revoked user's email as an extra.
        assertEquals(email, next.getStringExtra(LoginActivity.EXTRA_PRESET_EMAIL));
        // the login screen shows the user's email, locked
        LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = LoginTest.page(relogin).requireView().findViewById(R.id.signInEmailEt);
        assertEquals(email, field.getText().toString());
        // The field shows the preset email but is disabled.
        assertFalse(field.isEnabled());
    }
}
