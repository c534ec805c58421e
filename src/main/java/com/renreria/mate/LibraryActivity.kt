/*
 * Hosts the note library screen and routes its requests to other screens, dialogs and the
 * LibraryBus event stream. In onCreate it reads the migration flags from the launch intent, sets
 * up login and cloud-sync observers, may pick one start-up library dialog, and adds the library
 * container fragment. Each onResume then starts migration, shows the survey, or publishes the
 * manual-sync event from that saved state. Results of child screens come back in onActivityResult
 * and are either handled at once or posted to activityResultEvents, whose observer republishes
 * them on LibraryBus.
 */
package com.renreria.mate

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.renreria.mate.cloud.sync.CloudSyncScheduler
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.controller.LoginController
import com.renreria.mate.dialog.LibraryDialogFragment
import com.renreria.mate.dialog.MigrationDialogFragment
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.event.rxbus.DelayedEvent
import com.renreria.mate.event.rxbus.DisplayManualSyncDialogEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.OpenGroupEvent
import com.renreria.mate.event.rxbus.ShowAddGroupDialogEvent
import com.renreria.mate.event.rxbus.TagSelectedEvent
import com.renreria.mate.fragment.library.LibraryContainerFragment
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.nimbusmigration.NimbusMigrationActivity
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.recognition.ExportAsTextActivity
import com.renreria.mate.uicommon.utils.toBitmap
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.ExportUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.utils.SingleLiveEvent

class LibraryActivity : BaseActivity(), LibraryControllerListener, LibraryDialogFragment.LibraryDialogDismissListener,
    MigrationDialogFragment.OnStartNewLoginListener {
    override val notificationOverlayFlags = 3

    /**
     * Created in onCreate, so every method that uses it must run after onCreate.
     */
    private lateinit var loginController: LoginController
    private val sharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Set while a LibraryDialogFragment is being shown, so onLibraryDialogRequest shows at most
     * one at a time; onLibraryDialogDismissed clears it.
     */
    private var libraryDialogDisplayed: Boolean = false

    /**
     * True when onCreate requested a start-up library dialog; onResume publishes
     * DisplayManualSyncDialogEvent only while it is false, then sets it so the event goes out once
     * per instance.
     */
    private var shouldShowLibraryDialog: Boolean = false
    private var showUserSurveyDialogFlag: Boolean = false

    /**
     * Both migration flags come from the launch intent in onCreate and are not cleared afterwards.
     */
    private var hasPendingMigration = false
    private var shouldShowMigrationLogin = false
    private lateinit var cloudSyncScheduler: CloudSyncScheduler

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library_new)

        loginController = LoginController(this, supportFragmentManager)
        // The == true check treats a null result as no request, so the migration screen opens only
        // for a fresh true event.
        loginController.migrationScreenRequestLiveData.observe(this) { event ->
            if (event.contentIfNotHandled == true) {
                startMigrationActivity()
            }
        }
        cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(applicationContext)
        // A session-expired event from the scheduler opens the session-expired dialog through
        // onSessionExpiredChanged.
        cloudSyncScheduler.sessionExpired.observe(this) { event -> onSessionExpiredChanged(event) }

        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(this)

        val appPreferences: AppPreferences = Preferences.getAppPreferences(this)
        showUserSurveyDialogFlag = appPreferences.shouldDisplayAppSurvey() && !Utils.isBravetecVariant()

        // Must be read before shouldShowLibraryDialog() is called, because that method skips all
        // start-up dialogs while the migration login is pending.
        shouldShowMigrationLogin = intent?.getBooleanExtra(REQUEST_SHOW_MIGRATION_LOGIN_EXTRA, false) == true
        hasPendingMigration = intent?.getBooleanExtra(REQUEST_HAS_PENDING_MIGRATION_EXTRA, false) == true

        shouldShowLibraryDialog = shouldShowLibraryDialog()
        setOrientation()
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing container.
        showTabs(savedInstanceState != null)

        // Results posted by onActivityResult arrive here and are forwarded to LibraryBus.
        activityResultEvents.observe(this) { event -> onDelayedEvent(event) }
    }

    private val nimbusAuthenticator = NimbusAuthenticator

    private fun startMigrationActivity() = NimbusMigrationActivity.start(this)

    private fun showNimbusMigrationDialog() {
        val fm = supportFragmentManager
        // Any migration dialog already shown under the same tag is dismissed first, so at most one
        // stays on screen.
        val existingDialog = fm.findFragmentByTag(DIALOG_TAG_MIGRATION_LOGIN) as? DialogFragment
        existingDialog?.dismiss()
        val migrationLoginDialog = MigrationDialogFragment()
        // Not cancelable, so the user has to go through the dialog's own actions.
        migrationLoginDialog.isCancelable = false
        migrationLoginDialog.show(fm, DIALOG_TAG_MIGRATION_LOGIN)
    }

    /**
     * Called from MigrationDialogFragment; logs the current user out before starting a new login.
     */
    override fun onStartNewLogin() {
        logoutCurrentUser()
    }

    private fun logoutCurrentUser() {
        NimbusAuthenticator.logout(object : AuthenticationListener<Boolean> {
            override fun onSuccess(result: Boolean) {
                // After a successful logout the scheduler is told first, then a login is started
                // again with the legacy email if one is stored; without it nothing more happens.
                cloudSyncScheduler.onLogout()
                nimbusAuthenticator.legacyEmail?.let { legacyEmail ->
                    nimbusAuthenticator.login(this@LibraryActivity, legacyEmail, true)
                }
            }

            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
            }
        })
    }

    private fun onSessionExpiredChanged(event: LiveDataEvent<Boolean>) {
        // contentIfNotHandled is compared with true, so a null or false value shows nothing.
        if (event.contentIfNotHandled == true) {
            showSessionExpiredDialog()
        }
    }

    private fun showSessionExpiredDialog() {
        // The first lambda starts a new login with the stored legacy email when one exists; the
        // second does nothing.
        loginController.showSessionExpiredDialog({
            nimbusAuthenticator.legacyEmail?.let { legacyEmail ->
                NimbusAuthenticator.login(this@LibraryActivity, legacyEmail, true, false)
            }
        }, {})
    }

    private fun onDelayedEvent(event: DelayedEvent) {
        LibraryBus.publish(event)
    }

    override fun onResume() {
        super.onResume()

        val inkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(this)

        // Because the flags are never cleared, this branch runs again on every resume of the same
        // instance.
        if (shouldShowMigrationLogin) {
            // The progress type is written only while it is still NOT_SET, so a value recorded earlier
            // is never overwritten by a later path.
            if (inkSpaceAccountPreferences.nimbusMigrationProgressType == InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET) {
                inkSpaceAccountPreferences.nimbusMigrationProgressType = InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_UPDATE
            }

            // With a user already logged in the migration screen opens directly; otherwise the
            // non-cancelable migration login dialog is shown.
            if (nimbusAuthenticator.hasLoggedUser) {
                startMigrationActivity()
            } else {
                showNimbusMigrationDialog()
            }
        } else if (hasPendingMigration) {
            // Same guard as above, but records the LOGIN progress type for a pending migration.
            if (inkSpaceAccountPreferences.nimbusMigrationProgressType == InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET) {
                inkSpaceAccountPreferences.nimbusMigrationProgressType = InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_LOGIN
            }

            startMigrationActivity()
        }

        // The flag is cleared after showing, so the survey appears at most once per activity
        // instance.
        if (showUserSurveyDialogFlag) {
            showUserSurveyDialog()
            showUserSurveyDialogFlag = false
        }

        // Only reached as false when onCreate chose no start-up dialog; example: no dialog was
        // due, so the first resume publishes the sync event and the next resume does not.
        if (!shouldShowLibraryDialog) {
            LibraryBus.publish(DisplayManualSyncDialogEvent())
            shouldShowLibraryDialog = true
        }
    }

    /**
     * Picks at most one start-up dialog by priority and records it as shown in the app
     * preferences; nothing is picked while a local migration is needed or the migration login is
     * requested.
     */
    private fun shouldShowLibraryDialog(): Boolean {
        var shouldShow = false
        val appPreferences = Preferences.getAppPreferences(this)

        if (!appPreferences.isLocalMigrationNeeded && !shouldShowMigrationLogin) {
            val displayWhatsNew = appPreferences.shouldDisplayWhatsNew()
            val displayLedTips = appPreferences.shouldDisplayLedTips()
            // The Bravetec variant never gets the promo dialogs, and it never gets the survey
            // either (see onCreate).
            val displayAccessoriesPromo =
                !Utils.isBravetecVariant() && appPreferences.shouldDisplayAccessoriesPromo()
            val displayBambooPaperPromo =
                !Utils.isBravetecVariant() && appPreferences.shouldDisplayBambooPaperPromo()

            // The first true case wins: what's-new promo, what's new, LED tips, paper promo, then
            // accessories promo. Example: with LED tips and the paper promo both due and no
            // what's-new, LED_TIPS is chosen and the paper promo waits for a later creation.
            val resolvedDialog = when {
                appPreferences.shouldDisplayWhatsNewPromo() -> DialogType.WHATS_NEW_PROMO
                displayWhatsNew -> {
                    appPreferences.setShowWhatsNewPromo()
                    DialogType.WHATS_NEW
                }
                displayLedTips -> DialogType.LED_TIPS
                displayBambooPaperPromo -> DialogType.BAMBOO_PAPER_PROMO
                displayAccessoriesPromo -> DialogType.ACCESSORIES_PROMO
                else -> null
            }

            // Each shown type is marked as displayed before the dialog is requested, so it is not
            // picked again next time.
            if (resolvedDialog != null) {
                when (resolvedDialog) {
                    DialogType.LED_TIPS -> appPreferences.setLedTipsDisplayed()
                    DialogType.BAMBOO_PAPER_PROMO -> appPreferences.setBambooPaperPromoDisplayed()
                    DialogType.ACCESSORIES_PROMO -> appPreferences.setAccessoriesPromoDisplayed()
                    DialogType.WHATS_NEW_PROMO -> appPreferences.setShowWhatsNewPromo()
                    else -> return false
                }

                onLibraryDialogRequest(resolvedDialog)
                shouldShow = true
            } else {
                // With no dialog due, the what's-new state is still marked as displayed.
                appPreferences.setWhatsNewDisplayed()
            }
        }

        return shouldShow
    }

    public override fun onBackPressed() {
        var handled = false
        // The first LibraryContainerFragment that consumes the back press stops the search; if
        // none does, the default back handling runs.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is LibraryContainerFragment && fragment.onBackPressed()) {
                handled = true
                break
            }
        }

        if (!handled) {
            super.onBackPressed()
        }
    }

    override fun startPreviewActivity(toBeAnimated: View?, noteIndex: Int) {
        // Returns without starting the preview when no view was passed or it has no thumbnail
        // image view.
        val thumbnailImage = toBeAnimated?.findViewById<ImageView>(R.id.img_file_thumb) ?: return
        val intent = Intent(this, PreviewActivity::class.java)
        intent.putExtra("currentNotePosition", noteIndex)

        // Uses the drawable's bitmap, or the view background's when the image has no drawable, as
        // the start frame of the scale-up animation.
        val bitmap = thumbnailImage.drawable?.toBitmap() ?: thumbnailImage.background?.toBitmap()

        @Suppress("DEPRECATION")
        val opts = ActivityOptions.makeThumbnailScaleUpAnimation(toBeAnimated, bitmap, 0, 0)
        startActivityForResult(intent, REQUEST_CODE_PREVIEW, opts.toBundle())
    }

    override fun addNewNote() {
        val intent = Intent(this, EditNoteActivity::class.java)
        intent.putExtra("createNewNote", true)
        startActivity(intent)
    }

    override fun addNewGroup() {
        LibraryBus.publish(ShowAddGroupDialogEvent())
    }

    override fun openGroupPreview(groupId: String) {
        LibraryBus.publish(OpenGroupEvent(groupId))
    }

    /**
     * For an empty library the group opens directly instead of the note picker; a null group id
     * then ends the call with no action.
     */
    override fun openAddNotesToGroup(groupId: String?, isNewGroup: Boolean, isLibraryEmpty: Boolean) {
        if (isLibraryEmpty) {
            openGroupPreview(groupId ?: return)
        } else {
            val intent = Intent(this, AddNotesToGroupActivity::class.java)
            intent.apply {
                putExtra("extraGroupId", groupId)
                putExtra("extraNewGroup", isNewGroup)
            }
            startActivityForResult(intent, REQUEST_CODE_ADD_NOTES_TO_GROUP)
        }
    }

    private fun showTabs(isRecreated: Boolean) {
        if (!isRecreated) {
            val name = LibraryContainerFragment::class.java.simpleName
            // Added without custom animations because it is the first content of the screen.
            beginTransaction(false)
                .replace(R.id.library_container, LibraryContainerFragment.newInstance(), name)
                .commit()
        }
    }

    private fun startActivityWithSlideTransition(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
        // Must follow the start call so the slide animation applies to the screen being opened.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
    }

    override fun onInkSpaceLoginRequested() {
        // When the controller shows no login dialog, the InkSpace section of settings opens
        // instead.
        val isDialogActive = loginController.showInkSpaceLoginDialog()
        if (isDialogActive.not()) {
            goToSettings("settings_my_inkspace")
        }
    }

    override fun onSettingsSelected() {
        goToSettings(null)
    }

    override fun onDeviceSettingsRequested(hasPairedDevice: Boolean) {
        // Checked in order: an unpaired device goes to pairing, unmet smartpad preconditions
        // (false or still null) go to the preconditions screen, and only then does device settings
        // open.
        when {
            !hasPairedDevice -> startPairDeviceActivity()
            SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true -> startPreconditionActivity(
                "Settings"
            )
            else -> goToSettings("settings_discovery")
        }
    }

    override fun onLiveModeRequested() {
        // A null precondition value is handled like false and leads to the preconditions screen.
        when (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value) {
            true -> startActivityLiveMode(SmartpadServiceState.isTransferringFiles.value == true)
            else -> startPreconditionActivity("LiveMode")
        }
    }

    private fun startPreconditionActivity(targetActivity: String) {
        val preconditionIntent = ActivityHelper.intentTo(Activities.ConnectivityPreconditions)
        // Tells the preconditions screen where to continue once the preconditions are met.
        preconditionIntent.putExtra("extraNavigateTo", targetActivity)
        startActivity(preconditionIntent)
    }

    override fun onInkSpaceSettingsRequested() {
        // peekContent reads the current value without going through contentIfNotHandled, so the
        // stored session-expired state can be checked here on each request.
        if (cloudSyncScheduler.sessionExpired.value?.peekContent() == true) {
            showSessionExpiredDialog()
        } else {
            goToSettings("settings_my_inkspace")
        }
    }

    override fun startTextSearchActivity(inGroups: Boolean) {
        val intent = Intent(this, TextSearchActivity::class.java)
        intent.putExtra("extraSearchInGroups", inGroups)
        startActivityForResult(intent, REQUEST_CODE_SEARCH_NOTES)
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("TextSearch")
    }

    override fun showTagManagerScreen() {
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("TagManager")
        val intent = Intent(this, TagManagerActivity::class.java)
        startActivityWithSlideTransition(intent, REQUEST_CODE_TAG_MANAGER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are handled here; the login controller below still gets every
        // result, including cancelled ones.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_EXPORT_AS_TEXT -> {
                    val extras = ExportUtils.getExportExtras(resources, null)
                    ExportUtils.showShareDialogOnTextExport(this, extras, data?.getStringExtra("exported_text"))
                }
                // Tag and group results are posted to activityResultEvents instead of being
                // published at once, and reach LibraryBus through the observer set up in onCreate.
                REQUEST_CODE_TAG_MANAGER -> data?.getStringExtra("TagResult")?.let { id ->
                    activityResultEvents.postValue(TagSelectedEvent(id))
                }
                REQUEST_CODE_ADD_NOTES_TO_GROUP -> data?.getStringExtra("extraGroupId")?.let { groupId ->
                    activityResultEvents.postValue(OpenGroupEvent(groupId))
                }
            }
        }

        // Runs for every request code and result code, so the controller can pick out its own
        // authentication results.
        loginController.resolveAuthenticationResult(requestCode, resultCode)
    }

    override fun onExportAsTextRequested(data: Bundle) {
        val intent = Intent(this, ExportAsTextActivity::class.java)
        intent.putExtras(data)
        startActivityForResult(intent, REQUEST_CODE_EXPORT_AS_TEXT)
    }

    override fun onLibraryDialogRequest(dialogType: DialogType) {
        if (!libraryDialogDisplayed) {
            libraryDialogDisplayed = true

            when {
                // A first-note request with unmet smartpad preconditions shows no dialog, so the
                // guard flag is reset and the preconditions screen opens with "returnBack" as its
                // target.
                dialogType == DialogType.CREATE_FIRST_NOTE && SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true -> {
                    libraryDialogDisplayed = false
                    startPreconditionActivity("returnBack")
                }
                else -> LibraryDialogFragment.newInstance(dialogType).show(supportFragmentManager, LibraryDialogFragment::class.java.name)
            }
        }
    }

    private fun goToSettings(settingsTag: String?) {
        // An analytics screen event is sent only for a non-null tag: "settings_discovery" maps to
        // DeviceSettings, any other tag to InkspaceSettings; a null tag sends no event and opens
        // settings with a null section.
        settingsTag?.let {
            when (settingsTag) {
                "settings_discovery" -> "DeviceSettings"
                else -> "InkspaceSettings"
            }.let { event -> firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent(event) }
        }
        val settingsIntent = ActivityHelper.intentTo(Activities.Settings)
        settingsIntent.putExtra("settings_section", settingsTag)
        startActivity(settingsIntent)
    }

    override fun onLibraryDialogDismissed(type: DialogType?) {
        libraryDialogDisplayed = false
    }

    private fun showUserSurveyDialog() {
        val listener = View.OnClickListener {
            // The link opens in a Custom Tab started from the application context, which is why
            // FLAG_ACTIVITY_NEW_TASK is set.
            val uri = Uri.parse(getString(R.string.user_survey_dialog_link))
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            customTabsIntent.launchUrl(applicationContext, uri)
        }

        CustomDialog.Builder(this)
            .setPositiveButtonClickListener(listener)
            .setTitleText(R.string.dialog_survey_title)
            .setPositiveButtonText(R.string.custom_dialog_button_ok)
            .setNegativeButtonText(R.string.dialog_survey_negative)
            .setDescriptionText(R.string.dialog_survey_text)
            .setTypeOfDialog(CustomDialog.TypeOfDialog.SURVEY_REQUEST)
            .setCancelable(false)
            .build()
            .show()
        // The survey is marked as displayed as soon as the dialog is shown, whichever button is
        // pressed.
        Preferences.getAppPreferences(this).setAppSurveyDisplayed()
    }

    private fun startActivityLiveMode(isBusy: Boolean) {
        // While files are being transferred, live mode does not open and the sync-in-progress
        // alert is shown instead.
        if (!isBusy) {
            val liveModeIntent = Intent(this, LiveModeActivity::class.java)

            // Stores -1 under the same "currentNotePosition" key that startPreviewActivity uses as
            // an intent extra, before live mode is started.
            sharedPreferences.edit().putInt("currentNotePosition", -1).apply()

            startActivityWithSlideTransition(liveModeIntent, REQUEST_CODE_LIVE_MODE)
        } else {
            showSyncInProgressDialog()
        }
    }

    private fun showSyncInProgressDialog() {
        val alert = AlertDialog.Builder(this)
            .setTitle(R.string.live_mode_alert_sync_title)
            .setMessage(R.string.live_mode_alert_sync_description)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }
        alert.show()
    }

    private fun startPairDeviceActivity() {
        startActivity(ActivityHelper.intentTo(Activities.PairDevice))
    }

    private fun beginTransaction(addAnimation: Boolean): FragmentTransaction {
        val transaction = supportFragmentManager.beginTransaction()
        // Custom animations are applied only on request; showTabs passes false.
        if (addAnimation) {
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_right,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }
        return transaction
    }

    companion object {
        /**
         * These request codes tell results apart in onActivityResult and must stay distinct from
         * each other.
         */
        private const val REQUEST_CODE_PREVIEW = 1001
        private const val REQUEST_CODE_SETTINGS = 1002
        private const val REQUEST_CODE_EXPORT_AS_TEXT = 1005
        private const val REQUEST_CODE_SEARCH_NOTES = 1006
        private const val REQUEST_CODE_TAG_MANAGER = 1009
        private const val REQUEST_CODE_LIVE_MODE = 1008
        private const val REQUEST_CODE_ADD_NOTES_TO_GROUP = 1010

        /**
         * Public keys that callers put in the launch intent; onCreate reads both, and a missing
         * key counts as false.
         */
        const val REQUEST_SHOW_MIGRATION_LOGIN_EXTRA = "requestShowMigrationLogin"
        const val REQUEST_HAS_PENDING_MIGRATION_EXTRA = "hasPendingMigration"

        private const val DIALOG_TAG_MIGRATION_LOGIN = "migrationLogin"

    }

    /**
     * Declared last but initialized at construction, so it already exists when onCreate observes
     * it.
     */
    private val activityResultEvents: SingleLiveEvent<DelayedEvent> = SingleLiveEvent()
}
