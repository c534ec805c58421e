/*
 * Drives the login and sign-up screens under Robolectric. It calls the authenticator's login on a
 * caller activity, takes the intent that call starts for result, and builds LoginActivity from
 * that intent. The helpers then act on the navigation page shown at that moment: page re-reads the
 * nav host's primary fragment on every call, so type and click reach the current page, and
 * openLogin must run before any of them. openLogin keeps the latest intent and activity controller
 * in static fields, which later steps and SessionExpiryTest read to rotate the screen or hand the
 * result back to the caller.
 */
package com.renreria.nimbus.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.preferences.MateConfiguration;
import com.renreria.nimbus.authentication.listeners.AuthenticationListener;
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse;
import com.renreria.nimbus.authentication.preferences.ProfilePreferences;
import com.renreria.nimbus.authentication.ui.signup.SignUpFragment;
import com.renreria.nimbus.authentication.utils.AuthenticationError;
import com.renreria.replacement.SignInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(MateTestRunner.class)
public class LoginTest {
    private static final String PASSWORD = "Blue-tulips-7";
    /**
     * The authenticator is one shared instance, so the login state set by one step is what later
     * steps in the same test read through it.
     */
    private static final NimbusAuthenticator AUTH = NimbusAuthenticator.INSTANCE;

    /**
     * The condition is checked before each step, so a condition that already holds returns at
     * once. Otherwise up to 200 steps each advance the main looper's clock by 50 ms and sleep 50
     * ms of real time. That gives posted tasks and work on other threads about ten seconds each.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // This final assertion makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the login screen as NimbusAuthenticator.login does from the caller. */
    static Intent lastIntent;
    /**
     * Holds the controller of the screen built by the latest openLogin; recreating through it
     * rebuilds that activity as a configuration change would.
     */
    static ActivityController<LoginActivity> lastLogin;

    /**
     * getNextStartedActivityForResult takes the intent the caller started for result, so the
     * screen is built with the extras login put there. The idle then runs main-thread work posted
     * during setup, before the first page lookup.
     */
    static LoginActivity openLogin(Activity caller, boolean signUp) {
        AUTH.login(caller, signUp, false);
        Intent intent = lastIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        lastLogin = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return lastLogin.get();
    }

    /**
     * Returns the fragment the nav host shows now; it throws a NullPointerException if the
     * activity has no fragment with that id.
     */
    static Fragment page(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.renreriaIdNavHostFragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Sets the text directly, without key events; an id that is not on the current page gives a
     * NullPointerException.
     */
    static void type(LoginActivity login, int id, String text) {
        ((TextView) page(login).requireView().findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets the navigation or other work posted by the click run, so the
     * next page lookup sees its outcome.
     */
    static void click(LoginActivity login, int id) {
        page(login).requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns right after pressing login without waiting; callers wait for isFinishing or an error
     * view themselves.
     */
    static LoginActivity logIn(Activity caller, String email, String password) {
        LoginActivity login = openLogin(caller, false);
        type(login, R.id.signInEmailEt, email);
        type(login, R.id.signInPasswordEt, password);
        click(login, R.id.signInLoginBtn);
        return login;
    }

    @Test
    public void signUpThroughTheScreensThenLogInWithTheSamePassword() throws Exception {
        // LibraryActivity is the caller here so the final result can be handed back to it and the
        // stream activation checked.
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        LoginActivity login = openLogin(library, true);
        type(login, R.id.signUpEmailEt, "ada@example.org");
        type(login, R.id.signUpPasswordEt, PASSWORD);
        type(login, R.id.signUpRepeatPasswordEt, PASSWORD);
        // The waitFor below allows the move to the terms page to finish after this click's idle.
        click(login, R.id.signUpContinueBtn);
        waitFor(() -> page(login) instanceof com.renreria.nimbus.authentication.ui.signup.TermsAndConditionsFragment);

        ((CheckBox) page(login).requireView().findViewById(R.id.signUpTermCheckbox)).setChecked(true);
        ((CheckBox) page(login).requireView().findViewById(R.id.signUpPrivacyPolicyCheckbox)).setChecked(true);
        // With both boxes checked, continue leads to the profile page whose name and country
        // fields are filled next.
        click(login, R.id.signUpContinueBtn);
        type(login, R.id.signUpFirstNameEt, "Ada");
        type(login, R.id.signUpLastNameEt, "Lovelace");
        // The country field opens a picker dialog fragment, tagged "CountrySelectDialogFragment",
        // in the page's parent fragment manager.
        click(login, R.id.signUpCountryEt);
        waitFor(() -> page(login).getParentFragmentManager().findFragmentByTag("CountrySelectDialogFragment") != null);
        // After this the old activity is gone: every step uses turned, and the picker is looked up
        // again to show that it was restored with the new activity.
        LoginActivity turned = lastLogin.recreate().get();  // the screen turns while the picker shows
        Fragment profile = page(turned);
        // Idling lets the restored picker set up its dialog before requireDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ((DialogFragment) profile.getParentFragmentManager().findFragmentByTag("CountrySelectDialogFragment")).requireDialog();
        ((TextView) picker.findViewById(R.id.signUpCountriesSearchEt)).setText("Germany");
        // The search text filters the list, so after idling the first row is the entry that
        // matches "Germany".
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) picker.findViewById(R.id.signUpCountriesRecycler)).getChildAt(0).performClick();
        // The field is read from the profile page, not from the picker, so this checks that the
        // choice reached the page behind the dialog.
        assertEquals("Germany", ((TextView) profile.requireView().findViewById(R.id.signUpCountryEt)).getText().toString());
        click(turned, R.id.signUpContinueBtn);
        waitFor(turned::isFinishing);
        // Continuing from the last page ends sign-up with result code 65356, the same code later
        // handed to receiveResult.
        assertEquals(65356, shadowOf(turned).getResultCode());
        // The picker showed a country name, but the stored profile holds the code "DE".
        assertEquals("DE", AUTH.getProfile().getCountry());

        // The check runs only when logout reports success, and it shows the user is already gone
        // by the time the listener is told; onError does nothing.
        AUTH.logout(new AuthenticationListener<Boolean>() {
            @Override public void onSuccess(Boolean result) {
                assertFalse(AUTH.getHasLoggedUser());  // logged out by the time the caller hears it
            }
            @Override public void onError(AuthenticationError error, AuthErrorResponse response) { }
        });
        // "Log in" on the sign-up screen leads to the login screen, with its forgot-password link
        LoginActivity second = openLogin(library, true);
        TextView haveAccount = page(second).requireView().findViewById(R.id.signUpHaveAccountTv);
        ((Spanned) haveAccount.getText()).getSpans(0, haveAccount.length(), ClickableSpan.class)[0].onClick(haveAccount);
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is true only when the view and all its ancestors are visible and attached, so
        // the login page is the one on screen.
        assertTrue(page(second).requireView().findViewById(R.id.signInForgotPassTv).isShown());
        type(second, R.id.signInEmailEt, "ada@example.org");
        type(second, R.id.signInPasswordEt, PASSWORD);
        click(second, R.id.signInLoginBtn);
        waitFor(second::isFinishing);
        assertEquals(65356, shadowOf(second).getResultCode());
        assertEquals("Ada", AUTH.getProfile().getFirstName());
        // The email is read from a NimbusUser built from the current token, not from the stored
        // profile.
        assertEquals("ada@example.org", new NimbusUser(AUTH.getNimbusAuthenticationToken()).getProfile().getEmail());
        assertTrue(ProfilePreferences.Companion.getInstance(library).getRefreshToken() != null);
        // The caller takes the result, and the app stream is activated for the user.
        shadowOf(library).receiveResult(lastIntent, 65356, null);
        waitFor(() -> SignInService.streamsOf("ada@example.org").contains(MateConfiguration.getAppStream()));
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialsError() throws Exception {
        // The user exists with PASSWORD, so only the password given below is wrong.
        SignInService.addUser("bob@example.org", PASSWORD, "Bob", "Byte", "FR");
        LoginActivity login = logIn(Robolectric.buildActivity(Activity.class).setup().get(), "bob@example.org", "Red-roses-8");
        TextView error = page(login).requireView().findViewById(R.id.signInErrorTv);
        // The error view appears only once the sign-in response is handled, so the test waits for
        // it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.authentication_invalid_credentials_error_message), error.getText().toString());
        // A failed login leaves the screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyEmailShowsItsInputError() {
        LoginActivity login = openLogin(Robolectric.buildActivity(Activity.class).setup().get(), false);
        View form = page(login).requireView();
        type(login, R.id.signInPasswordEt, PASSWORD);
        // Focus enters the empty email field and then leaves it for the password field before the
        // error is checked.
        form.findViewById(R.id.signInEmailEt).requestFocus();
        form.findViewById(R.id.signInPasswordEt).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextInputLayout) form.findViewById(R.id.signInEmailField)).isErrorEnabled());
        // The login button stays disabled while the email field shows its error.
        assertFalse(form.findViewById(R.id.signInLoginBtn).isEnabled());

        // the login screen's sign-up link leads to the sign-up form
        TextView signUp = form.findViewById(R.id.signInDontHaveAccountTv);
        ((Spanned) signUp.getText()).getSpans(0, signUp.length(), ClickableSpan.class)[0].onClick(signUp);
        shadowOf(Looper.getMainLooper()).idle();
        // It is the same activity; the page shown there is now the sign-up form.
        assertTrue(page(login) instanceof SignUpFragment);
    }
}
