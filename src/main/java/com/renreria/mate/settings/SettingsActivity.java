/*
 * Hosts the settings screens: it picks the first fragment from intent extras, swaps fragments in a
 * single container with back-stack entries, and serves the navigation, connection and login
 * requests that arrive through the SettingsControllerListener callbacks. A LoginController handles
 * cloud sign-in and the migration screen, and authentication results reach it through
 * onActivityResult. Every SettingsFragment shown gets the shared controller. After recreation the
 * framework restores fragments without it, so the controller is handed out again to fragments
 * found in the back stack.
 */
package com.renreria.mate.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renreria.mate.BaseActivity;
import com.renreria.mate.LiveModeActivity;
import com.renreria.mate.connectivity.SmartpadServiceState;
import com.renreria.mate.controller.LoginController;
import com.renreria.mate.dialog.LibraryDialogFragment;
import com.renreria.mate.enums.DialogType;
import com.renreria.mate.listener.InkspaceLoginListener;
import com.renreria.mate.nimbusmigration.NimbusMigrationActivity;
import com.renreria.mate.onboarding.screens.TermsAndConditionsFragment;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.fragments.FragmentSettingOrientation;
import com.renreria.mate.settings.fragments.FragmentSettingsDiscovery;
import com.renreria.mate.settings.fragments.FragmentSettingsExportLanguage;
import com.renreria.mate.settings.fragments.FragmentSettingsInkspace;
import com.renreria.mate.settings.fragments.FragmentSettingsMain;
import com.renreria.mate.settings.fragments.SettingsFragment;
import com.renreria.mate.settings.utils.ConnectionRequest;
import com.renreria.mate.settings.utils.FragmentSettingsType;
import com.renreria.mate.settings.view.SettingsActivityView;
import com.renreria.mate.settings.view.SettingsCommonView;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.nimbus.authentication.NimbusAuthenticator;

import kotlin.Unit;

public class SettingsActivity extends BaseActivity implements SettingsControllerListener, InkspaceLoginListener, LibraryDialogFragment.LibraryDialogDismissListener
{
    /**
     * Request code for the pairing flow; onActivityResult checks it to decide whether to close
     * settings after a cancelled pairing.
     */
    public static final int REQUEST_CODE_PAIR_DEVICE = 1011;

    /**
     * Enter, exit, pop-enter and pop-exit animations in the order setCustomAnimations takes them;
     * only fragments opened through startFragment use them.
     */
    private static final int[] TRANSITION_ANIMATIONS = new int[] { com.renreria.mate.R.anim.enter_from_right, com.renreria.mate.R.anim.exit_to_left,
            com.renreria.mate.R.anim.enter_from_left, com.renreria.mate.R.anim.exit_to_right };

    /**
     * One manager is reused for lookups, transactions and back-stack counting.
     */
    private final FragmentManager supportFragmentManager = getSupportFragmentManager();

    private SettingsController settingsController;

    private SettingsActivityView settingsActivityView;

    private SharedPreferences sharedPreferences;

    private LoginController loginController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        super.setOrientation();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        settingsActivityView = findViewById(R.id.settings_activity_view);
        // The controller is built with this activity and the view, and the view then routes its
        // clicks to it, so the controller must exist before delegateClickHandling.
        settingsController = new SettingsController(this, this, settingsActivityView, this);
        settingsActivityView.delegateClickHandling(settingsController.getClickListener());
        loginController = new LoginController(this, getSupportFragmentManager());

        loginController.getMigrationScreenRequestLiveData().observe(this, handleOnceEvent -> {
            // Only content that is TRUE and not yet handled opens the migration screen; handled or
            // null content is ignored.
            if (Boolean.TRUE.equals(handleOnceEvent.getContentIfNotHandled())) {
                startMigrationActivity();
            }
        });

        // On a fresh start the intent picks the first screen; after recreation the framework
        // restores the fragments itself, so adding one again would stack a duplicate.
        if (savedInstanceState == null) showInitialFragment();
        else
        {
            // need to set the settingsController to all fragments after the activity is recreated
            setControllerToFragmentsInBackStack();
        }
    }

    private void setControllerToFragmentsInBackStack()
    {
        // Walks back-stack entries from oldest to newest, finding each fragment by the entry name,
        // which showFragment sets to the fragment tag. When several entries set the page header,
        // the newest wins.
        int count = supportFragmentManager.getBackStackEntryCount();
        for (int i = 0; count > 0 && i <= count - 1; i++)
        {
            FragmentManager.BackStackEntry backStack = supportFragmentManager.getBackStackEntryAt(i);
            Fragment next = supportFragmentManager.findFragmentByTag(backStack.getName());
            if (next instanceof SettingsFragment) ((SettingsFragment) next).setSettingsController(settingsController);
            else if (next instanceof FragmentSettingOrientation) settingsController.setSettingsPageHeader(getString(R.string.settings_item_device_orientation_header));
            else if (next instanceof TermsAndConditionsFragment) settingsController.setSettingsPageHeader(getString(R.string.terms_of_use_header));
        }
    }

    private void showInitialFragment()
    {
        Intent intent = getIntent();
        // A missing intent or extra falls back to an empty section, which the switch sends to the
        // main settings screen.
        String openFragment = intent != null ? intent.getStringExtra("settings_section") : null;

        if (openFragment == null) openFragment = "";
        boolean displayCancelButton = intent != null && intent.getBooleanExtra("settings_show_cancel_button", false);
        Bundle extras = intent != null ? intent.getBundleExtra("settings_fragment_extras") : null;

        Class fragmentClazz;
        String tag = null;
        // Each known section maps to a fragment class and tag. The inkspace section adds nothing
        // here and leaves that to checkAccount, which either shows the inkspace fragment or starts
        // login.
        switch (openFragment)
        {
            case "settings_discovery":
                fragmentClazz = FragmentSettingsDiscovery.class;
                tag = "fragments_SettingsDiscovery";
                break;
            case "settings_export_language":
                fragmentClazz = FragmentSettingsExportLanguage.class;
                tag = "fragment_SettingsExportLanguage";
                break;
            case "settings_my_inkspace":
                checkAccount();
                fragmentClazz = null;
                break;
            default:
                fragmentClazz = FragmentSettingsMain.class;
                tag = "fragment_SettingsMain";
                break;
        }

        if (displayCancelButton)
        {
            settingsActivityView.showCancelButton();
        }

        // fragmentClazz is null only for the inkspace section, so no fragment is added here in
        // that case.
        if (fragmentClazz != null)
        {
            showFragment(fragmentClazz, tag, extras, null);
        }
    }

    @Override
    public void onConnectionRequest(ConnectionRequest connectionRequest, boolean showProgressBar)
    {
        // While files are transferring, no connection screen opens and a dialog is shown instead;
        // a null value counts as not transferring.
        if (SmartpadServiceState.INSTANCE.isTransferringFiles().getValue() == Boolean.TRUE)
        {
            showSyncInProgressDialog();
        }
        else switch (connectionRequest)
        {
            case LIVE_MODE:
                startActivityLiveMode();
                break;
            case PAIR_DEVICE:
                startPairDeviceActivity(showProgressBar);
                break;
            // Any other request type is ignored without feedback.
            default:
                break;
        }
    }

    @Override
    public boolean startFragment(FragmentSettingsType fragmentSettingsType)
    {
        // Only OTHER_APPS and ACCESSORIES pass arguments, a viewType naming the matching
        // SettingsCommonView.Type; other types get none.
        Bundle extras = null;
        switch (fragmentSettingsType)
        {
            case OTHER_APPS:
                extras = new Bundle();
                extras.putSerializable("viewType", SettingsCommonView.Type.OTHER_APPS);
                break;
            case ACCESSORIES:
                extras = new Bundle();
                extras.putSerializable("viewType", SettingsCommonView.Type.ACCESSORIES);
                break;
        }
        showFragment(fragmentSettingsType.getClazz(), fragmentSettingsType.getTag(), extras, TRANSITION_ANIMATIONS);
        // Always returns true once showFragment has been called.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAIR_DEVICE)
        {
            // Only a cancelled pairing is acted on here; any other result leaves settings open.
            if (Activity.RESULT_CANCELED == resultCode)
            {
                boolean deviceFound = Preferences.getDevicePreferences(this).hasPairedDevice();
                // pairing was cancelled and no device is paired: close settings
                if (!deviceFound)
                {
                    finish();
                }
            }
        }
        // Called for every request code, including the pairing one, so the login controller sees
        // all activity results.
        loginController.resolveAuthenticationResult(requestCode, resultCode);
    }


    private void showFragment(Class<? extends Fragment> clazz, String tag, Bundle extras, int[] animations)
    {
        Fragment frag;
        SettingsFragment addedFrag = (SettingsFragment) supportFragmentManager.findFragmentByTag(tag);

        // A new instance is created unless the fragment under this tag is already visible, so
        // repeated taps on one entry do not stack duplicates; a hidden instance is replaced by a
        // fresh one.
        if (addedFrag == null || !addedFrag.isVisible())
        {
            // Built by reflection from the class name, so the class needs a public no-argument
            // constructor.
            frag = Fragment.instantiate(this, clazz.getName());
            if (frag instanceof SettingsFragment) ((SettingsFragment) frag).setSettingsController(settingsController);
            if (extras != null) frag.setArguments(extras);

            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            // Four entries are read, so any array passed here needs at least four.
            if (animations != null) ft.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
            ft.replace(settingsActivityView.getContainerId(), frag, tag);
            // Each tagged screen becomes its own back-stack entry named by the tag, which
            // setControllerToFragmentsInBackStack and onBackPressed rely on.
            if (tag != null) { ft.addToBackStack(tag); }
            ft.commit();
        }
    }

    @Override
    public void onInkSpaceLoginRequested()
    {
        loginController.showInkSpaceLoginDialog();
    }

    @Override
    public void onToolbarActionButtonPressed()
    {
        // The toolbar button behaves like the system back key, including closing settings on the
        // last entry.
        onBackPressed();
    }

    @Override
    public void startConnectivityPreconditionActivity(String fromWhere)
    {
        Intent intent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions.INSTANCE);
        intent.putExtra("extraNavigateTo", fromWhere);
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // A single entry means the first screen is showing, and popping it would leave an empty
        // container, so the activity finishes instead.
        if (supportFragmentManager.getBackStackEntryCount() == 1)
        {
            finish();
        }
        else super.onBackPressed();
    }

    @Override
    public void onLibraryDialogDismissed(DialogType dialogType)
    {
        // do nothing
    }

    private void checkAccount()
    {
        // A logged-in user goes straight to the inkspace screen, added without animation.
        if (loginController.isUserLoggedIn())
        {
            showFragment(FragmentSettingsInkspace.class, "fragment_SettingsInkspace", null, null);
            return;
        }

        // The listener is registered before login starts so a successful sign-in reaches the
        // controller. Login itself runs only if checkIsLoginAllowed calls back, and the lambda
        // returns Unit.INSTANCE because the Kotlin callback expects Unit.
        loginController.subscribeForLogin(successfully -> settingsController.onCloudLoginSuccess());
        loginController.checkIsLoginAllowed(() -> {
            NimbusAuthenticator.INSTANCE.login(this);
            return Unit.INSTANCE;
        });
    }

    private void showSyncInProgressDialog()
    {
        // The dialog has only an OK button and starts nothing, so the user has to repeat the
        // request after the transfer.
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_mode_alert_sync_title)
                .setMessage(R.string.live_mode_alert_sync_description)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    private void startMigrationActivity()
    {
        NimbusMigrationActivity.start(this);
    }

    private void startActivityLiveMode()
    {
        Intent intent = new Intent(this, LiveModeActivity.class);
        // Stores -1 as the current note position before live mode opens; apply() writes to disk
        // later but updates the in-memory preferences at once.
        sharedPreferences.edit().putInt("currentNotePosition", -1).apply();
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    private void startPairDeviceActivity(boolean showProgressBar)
    {
        Intent intent = ActivityHelper.intentTo(Activities.PairDevice.INSTANCE);
        // Only the progress-bar variant expects a result, so only that launch can lead
        // onActivityResult to close settings after a cancel.
        if (showProgressBar) startActivityForResult(intent, REQUEST_CODE_PAIR_DEVICE);
        else startActivity(intent);
    }
}
