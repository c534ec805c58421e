/*
 * Acts as the presenter behind the Settings screens: it turns taps, switch changes and preference
 * updates into fragment navigation, browser links, confirmation dialogs and writes to device,
 * account and app preferences. Clicks enter through clickListener, which tries link tags, then
 * fragment tags, then one-off actions, while onCheckedChanged handles the three settings switches.
 * A shared-preference listener and WorkManager observers push device and export-language changes
 * back into LiveData and the current view. Navigation itself is delegated to
 * SettingsControllerListener, so this class decides what should happen and the host performs it.
 * initSyncStatus must run before checkSyncConditions for the sync scheduler to be told of a
 * change.
 */
package com.renreria.mate.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.work.WorkInfo
import com.google.firebase.perf.FirebasePerformance
import com.renreria.mate.cloud.CloudServiceProvider
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.colors.ColorPaletteDialogManager
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.connectivity.SmartpadServiceState
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.language.HWRLanguage
import com.renreria.mate.language.LanguageManager
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.utils.SharedPreferencesSubscriber
import com.renreria.mate.settings.utils.ConnectionRequest
import com.renreria.mate.settings.utils.FragmentSettingsType
import com.renreria.mate.settings.utils.SmartpadNameTextWatcher
import com.renreria.mate.settings.view.SettingsActivityView
import com.renreria.mate.settings.view.SettingsDiscoveryView
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.KeyboardUtils
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.ConnectivityUtil
import com.renreria.mate.util.Utils
import com.renreria.mate.view.CustomDialog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.user.Profile
import com.renreria.nimbus.authentication.utils.AuthenticationError

/*
    SettingsController is the presenter for the Settings section.
 */

class SettingsController(private val context: Context,
                                  private val lifecycleOwner: LifecycleOwner,
                                  private val rootView: SettingsActivityView,
                                  private val settingsControllerListener: SettingsControllerListener)
    : CompoundButton.OnCheckedChangeListener {

    private val nimbusAuthenticator = NimbusAuthenticator
    /**
     * Read once when the controller is built, so getUserName reflects the profile at that moment,
     * not a later login.
     */
    private val user: Profile? = nimbusAuthenticator.profile
    private val devicePreferences: DevicePreferences = Preferences.getDevicePreferences(context)
    private val accountPreferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
    private val cloudSyncScheduler = CloudSyncSchedulerImpl.getInstance(context.applicationContext)
    private val firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context)
    /**
     * Shared connectivity LiveData from SmartpadConnectivityState; handleLiveModeRequest and
     * handleDeviceSettingsRequest read its current value directly rather than through this field.
     */
    private val connectionConditionsSatisfied: MediatorLiveData<Boolean> = SmartpadConnectivityState.areSmartpadPreconditionsSatisfied
    /**
     * Transformations.map only recomputes while something observes this LiveData, and it reads
     * hasPairedDevice at that time, not when pairing changes.
     */
    val connectionPreconditionsColor: LiveData<ColorStateList> = Transformations.map(connectionConditionsSatisfied) {
        var colorResourceHandle: Int? = null
        // Paired and preconditions met gives settings_button_stateful; paired and not met gives
        // live_mode_stateful; no paired device leaves the handle null, so the mapped value is
        // null.
        if (devicePreferences.hasPairedDevice()) {
            // a color is set only if a smartpad has been paired.
            colorResourceHandle = if (it) R.color.settings_button_stateful else R.color.live_mode_stateful
        }
        colorResourceHandle?.let {
            ContextCompat.getColorStateList(context, it)
        }
    }
    private val colorPaletteDialogManager: ColorPaletteDialogManager = ColorPaletteDialogManager(context, ColorPaletteDialogManager.PaletteDialogType.TYPE_SETTINGS)

    /**
     * Carries the export language the user confirmed in the change dialog; it is set back to null
     * once a download starts or when there is no network.
     */
    private val _languageLiveData = MutableLiveData<String>()
    /**
     * Starts as the inverse of the stored downloading flag, so a download still running from an
     * earlier session keeps the option unavailable.
     */
    private var _exportOptionAvailable: MutableLiveData<Boolean> = MutableLiveData(!accountPreferences.isDownloadingExportLanguage)

    /**
     * The language picked on the export-language screen but not yet confirmed; null or blank means
     * nothing pending.
     */
    var selectedExportLanguage: String? = null
    /**
     * Inverts availability before calling getExportColor, so an unavailable option (download in
     * progress) gets the download color.
     */
    val exportLanguageColor: LiveData<ColorStateList> = Transformations.map(_exportOptionAvailable) {
        getExportColor(!it)
    }
    /**
     * Set by the host to the settings page now on screen; the preference listener and the sync
     * switch use it to refresh that page in place.
     */
    var currentView: ViewGroup? = null
    /**
     * Baseline taken by initSyncStatus and compared by checkSyncConditions.
     */
    private var isSyncInitiallyEnabled = false

    /**
     * One listener serves both preference stores; it reacts only to the keys below and ignores
     * every other key.
     */
    private val sharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "deviceLastSyncTime",
            "deviceLastBatteryStatus" -> {
                // Sync time and battery updates only redraw the device page while a smartpad is
                // still paired.
                if (devicePreferences.hasPairedDevice()) {
                    updateSmartPadSetttingsView()
                }
            }
            "deviceAddress" -> {
                // When the device address changes and no device is left paired, the host is told
                // to leave the current page, as if the toolbar action was pressed.
                if (!devicePreferences.hasPairedDevice()) {
                    settingsControllerListener.onToolbarActionButtonPressed()
                }
            }
            "isDownloadingExportLanguage" -> {
                // Keeps the in-memory availability in step with the stored flag, which also
                // updates exportLanguageColor.
                _exportOptionAvailable.value = !accountPreferences.isDownloadingExportLanguage
            }
        }
    }

    init {
        // Both stores are subscribed with the owner's lifecycle; the returned subscriber objects
        // are not kept by this class.
        SharedPreferencesSubscriber(sharedPreferenceChangeListener, devicePreferences, lifecycleOwner.lifecycle)
        SharedPreferencesSubscriber(sharedPreferenceChangeListener, accountPreferences, lifecycleOwner.lifecycle)
    }

    /**
     * Handles every settings tap in two passes: the view id first, then the view's String tag.
     * Both run, so a view matching an id case still goes through tag handling if it has a tag.
     */
    val clickListener = SingleClickListener { view ->
        when (view.id) {
            // Orientation positions are 0 portrait, 1 landscape, 2 reverse portrait, 3 reverse
            // landscape; setChangedPosition writes only when the value differs.
            R.id.btnOrientationPortrait -> setChangedPosition(0)
            R.id.btnOrientationLandscape -> setChangedPosition(1)
            R.id.btnOrientationReversePortrait -> setChangedPosition(2)
            R.id.btnOrientationReverseLandscape -> setChangedPosition(3)
            R.id.txt_default_color_header -> colorPaletteDialogManager.showColorsMenu()
            R.id.settings_toolbar_action_done -> onExportLanguageClosed()
        }

        val tag = view.tag as? String
        if (tag != null) {
            // Order matters: link tags are tried first, then fragment tags, then actions. Tags
            // such as "settings_help" appear in both handlers. The non-Bravetec variant opens the
            // link directly, and the Bravetec variant falls through to a confirmation dialog.
            var consumed: Boolean = handleLinkClicked(tag)
            // A fragment handler's result is the host's startFragment result, so a false there
            // lets the tag reach the action branch below.
            consumed = if (consumed) consumed else handleOpenFragment(tag)
            if (!consumed) {
                when (tag) {
                    "settings_toolbar_main" -> settingsControllerListener.onToolbarActionButtonPressed()
                    "settings_unpair" -> {
                        // A null transfer state counts as not transferring, so unpairing is
                        // blocked only while a transfer is known to be running.
                        if (SmartpadServiceState.isTransferringFiles.value == true) {
                            showSyncInProgressDialog()
                        } else {
                            showUnpairAlert()
                        }
                    }
                    "settings_log_out" -> onLogout()
                    "settings_live_mode" -> handleLiveModeRequest()
                    "settings_device_name" -> showChangeDeviceNameDialog()
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Returns true with no condition.
     */
    fun hasTextRecognitionRights(): Boolean {
        return true
    }

    fun getExportLanguageLiveData(): LiveData<String> {
        return _languageLiveData
    }

    private fun getExportColor(isDownloading : Boolean): ColorStateList? {
        // isDownloading true selects download_language_stateful; false selects
        // settings_button_stateful.
        val colorResourceHandle : Int = if (isDownloading) R.color.download_language_stateful else R.color.settings_button_stateful

        return ContextCompat.getColorStateList(context, colorResourceHandle)
    }

    /**
     * Runs when the Done toolbar action is tapped on the export-language page.
     */
    private fun onExportLanguageClosed() {
        // Reads the stored cloud HWR language key and maps it through HWRLanguage, so the
        // comparison is between keys of the same form as the selection.
        val currentLanguage = Preferences.getInkspaceAccountPreferences(context).cloudHWRLanguage
        val currentLanguageString = HWRLanguage.getLanguageForKey(currentLanguage)
        val selectedLanguage = currentLanguageString.key
        // Closing with no pick, a blank pick, or the language already stored leaves the page at
        // once; only a real change asks for confirmation.
        if (selectedExportLanguage.isNullOrBlank() || selectedExportLanguage == selectedLanguage)
            settingsControllerListener.onToolbarActionButtonPressed()
        else
            showChangeExportLanguageDialog()
    }

    private fun showChangeExportLanguageDialog() {
        // OK publishes the pending selection through _languageLiveData and then closes the page;
        // Cancel only dismisses, leaving selectedExportLanguage set.
        val dialog = AlertDialog
                .Builder(context)
                .setTitle(R.string.download_language_dialog_title)
                .setMessage(R.string.download_language_dialog_msg)
                .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->
                    _languageLiveData.value = selectedExportLanguage
                    settingsControllerListener.onToolbarActionButtonPressed() }
                .setNegativeButton(R.string.application_button_cancel) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                .show()
        dialog.applyTitleFontStyle()
    }

    /**
     * Needs selectedExportLanguage to still hold the language to fetch; it is passed to
     * LanguageManager before being cleared.
     */
    fun downloadNewPackage() {
        if (ConnectivityUtil.isNetworkAvailable(context)) {
            val accountPreferences = Preferences.getInkspaceAccountPreferences(context)
            // Marked as downloading before the work starts, so the export option is reported
            // unavailable for the whole download.
            accountPreferences.isDownloadingExportLanguage = true
            val workInfoLiveData = LanguageManager.downloadLanguageResources(selectedExportLanguage)
            // Observed with the lifecycle owner, so updates stop when that owner is destroyed;
            // each call adds a new observer for the new work.
            workInfoLiveData.observe(lifecycleOwner, getExportLanguageObserver())
            // Clearing both the published and the pending selection means a later Done tap sees
            // nothing pending and just closes.
            _languageLiveData.value = null
            selectedExportLanguage = null

        } else {
           showNoInternetConnectionDialog()
       }
    }

    /**
     * Drops the pending selection before showing the dialog, so no download is triggered from it
     * later.
     */
    private fun showNoInternetConnectionDialog() {
        _languageLiveData.value = null
        selectedExportLanguage = null
        val dialog = AlertDialog
                .Builder(context)
                .setTitle(R.string.settings_no_internet_dialog_title)
                .setMessage(R.string.settings_no_internet_dialog_message)
                .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ ->
                    selectedExportLanguage = null
                }
                .show()
        dialog.applyTitleFontStyle()
    }

    private fun getExportLanguageObserver(): Observer<WorkInfo> {
        val exportLanguageObserver: Observer<WorkInfo> = Observer { workInfo ->
            workInfo?.let {
                // ENQUEUED, RUNNING and BLOCKED count as still downloading; the finished states
                // clear the pending selection.
                val isDownloading = when (it.state) {
                    WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED -> true
                    WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED -> {
                        selectedExportLanguage = null
                        false
                    }
                    WorkInfo.State.CANCELLED -> {
                        selectedExportLanguage = null
                        // Only CANCELLED also clears the stored downloading flag; for SUCCEEDED
                        // and FAILED the observer changes only the in-memory availability.
                        Preferences.getInkspaceAccountPreferences(context).isDownloadingExportLanguage = false
                        false
                    }
                    else -> {
                        false
                    }
                }
                // Availability is the inverse of downloading, which drives exportLanguageColor and
                // the check in handleOpenFragment.
                _exportOptionAvailable.value = !isDownloading
            }
        }
        return exportLanguageObserver
    }

    fun setDoneVisibility(visibility: Int) {
        rootView.setDoneVisibility(visibility)
    }

    // shows an alert dialog when a link must be opened in a web browser
    private fun handleOpenDialog(uri: Uri, msgStrRes: Int) {
        // Confirming follows the link without the new-task flag, so it is launched from this
        // controller's own context; Cancel does nothing.
        val dialog = AlertDialog.Builder(context)
            .setPositiveButton(R.string.custom_dialog_button_ok,
                    DialogInterface.OnClickListener { _, _ ->  followLink(uri, false) })
            .setNegativeButton(R.string.custom_dialog_button_cancel, { _, _ -> })
            .setTitle(R.string.dialog_redirect_to_web_title)
            .setMessage(msgStrRes)
            .show()
        dialog.applyTitleFontStyle()
    }

    /**
     * Returns true when the tag was handled here and false to let the caller try its action tags;
     * fragment cases return the host's startFragment result.
     */
    private fun handleOpenFragment(tag: String): Boolean {
        return when (tag) {
            "settings_device_orientation" -> {
                val consumed = settingsControllerListener.startFragment(FragmentSettingsType.DEVICE_ORIENTATION)
                // The header is set after startFragment whatever it returned.
                setSettingsPageHeader(context.getString(R.string.settings_item_device_orientation_header))
                consumed
            }

            "settings_accessories" -> {
                // The Bravetec variant sends accessories to a web page after confirmation instead
                // of opening a fragment.
                if (Utils.isBravetecVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.settings_accessories_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    settingsControllerListener.startFragment(FragmentSettingsType.ACCESSORIES)
                }
            }
            "settings_about" -> {
                settingsControllerListener.startFragment(FragmentSettingsType.ABOUT)
            }
            "settings_my_inkspace"-> {
                // Outside the Bravetec variant this returns false, but handleLinkClicked has
                // already consumed the tag by then, so this branch is only reached for that
                // variant.
                if (Utils.isBravetecVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.settings_manage_account))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_renreria_web_msg)
                    true
                } else {
                    false
                }
            }
            "settings_help" -> {
                if (Utils.isBravetecVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.settings_help_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    false
                }
            }
            "settings_tutorials" -> {
                if (Utils.isBravetecVariant()) {
                    val uri = Uri.parse(context.resources.getString(R.string.tutorials_url))
                    handleOpenDialog(uri, R.string.dialog_redirect_to_web_msg)
                    true
                } else {
                    false
                }
            }
            "settings_about_txt_link_1" -> {
                val consumed = settingsControllerListener.startFragment(FragmentSettingsType.TERMS_OF_USE)
                setSettingsPageHeader(context.getString(R.string.terms_of_use_header))
                consumed
            }
            "settings_about_txt_link_3" -> {
                settingsControllerListener.startFragment(FragmentSettingsType.GOOGLE_ANALYTICS)
            }
            "settings_other_apps" -> {
                settingsControllerListener.startFragment(FragmentSettingsType.OTHER_APPS)
            }
            "settings_discovery" -> {
                // handleDeviceSettingsRequest already starts the corresponding fragment
                handleDeviceSettingsRequest(false)
            }
            "settings_renreria_cloud" -> {
                // handleInkspaceAccountRequest already starts the corresponding fragment
                handleInkspaceAccountRequest()
            }
            "settings_templates" -> {
                handleTemplatesRequest()
            }
            "settings_export_language" -> {
                // Export language opens only while no download is running; otherwise a dialog
                // explains it is not finished and the tap still counts as handled.
                if (_exportOptionAvailable.value == true) {
                    settingsControllerListener.startFragment(FragmentSettingsType.EXPORT_LANGUAGE)
                } else {
                    showExportNotAvailable()
                    true
                }
            }
            else -> {
                false
            }
        }
    }

    private fun showExportNotAvailable() {
        val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.settings_item_export_language)
                    .setMessage(R.string.language_download_not_finished)
                    .setPositiveButton(R.string.custom_dialog_button_ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setCancelable(true)
                    .show()
        dialog.applyTitleFontStyle()
    }

    /**
     * Opens the template manager activity and logs the analytics event with "Settings" as source;
     * always reports the tap as handled.
     */
    private fun handleTemplatesRequest(): Boolean {
        val intent = ActivityHelper.intentTo(Activities.TemplateManager)
        context.startActivity(intent)
        firebaseAnalyticsUtils.makeManageTemplatesAnalyticsEvent("Settings")
        return true
    }

    private fun showChangeDeviceNameDialog(): Boolean {
        // update dialog TextView so device name is updated:
        val view = LayoutInflater.from(context).inflate(R.layout.rename_device_edit_text, null)
        val renameEditText = view.findViewById<EditText>(R.id.rename_device_edit)
        renameEditText.setText(devicePreferences.deviceName)
        // Built with create() rather than show() so the dialog exists before the text watcher
        // receives it.
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.device_name_dialog_title)
                .setMessage(R.string.device_name_dialog_message)                .setView(view)
                .setNegativeButton(R.string.common_cancel) { _, _ -> }
                .setPositiveButton(R.string.custom_dialog_button_ok) {_, _ ->
                    val newDeviceName = renameEditText.editableText.toString()
                    // Writing only on a real change keeps the changed flag from being set when OK
                    // is pressed with the same name.
                    if (devicePreferences.deviceName != newDeviceName) {
                        devicePreferences.setDeviceName(newDeviceName)
                        devicePreferences.setDeviceNameChanged(true)
                        updateSmartPadSetttingsView()
                    }
                }
                .create()

        // The watcher gets the preferences, the dialog and the field; its behavior is defined in
        // SmartpadNameTextWatcher.
        renameEditText.addTextChangedListener(SmartpadNameTextWatcher(devicePreferences, dialog, renameEditText))

        dialog.show()
        dialog.applyTitleFontStyle()
        // Requested after show() so the field is on screen when the keyboard opens.
        KeyboardUtils.showKeyboard(context, renameEditText)
        return true
    }

    /**
     * A logged-in user goes straight to the account page; otherwise the host is asked to start
     * login, and onCloudLoginSuccess later opens the same page.
     */
    private fun handleInkspaceAccountRequest(): Boolean {
        val hasLoggedUser = nimbusAuthenticator.hasLoggedUser
        if (hasLoggedUser) {
            settingsControllerListener.startFragment(FragmentSettingsType.INKSPACE)
        } else {
            settingsControllerListener.onInkSpaceLoginRequested()
        }
        return true
    }

    private fun handleLiveModeRequest(): Boolean {
        // Both false and a not-yet-set value send the user to the precondition screen, tagged
        // "LiveMode" as origin.
        if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true) {
            settingsControllerListener.startConnectivityPreconditionActivity("LiveMode")
        } else {
            settingsControllerListener.onConnectionRequest(ConnectionRequest.LIVE_MODE, false)
        }
        return true
    }

    /**
     * Has three outcomes: no paired device starts pairing (forResult is passed only here), unmet
     * preconditions open the precondition screen, otherwise the device page opens. Always returns
     * true.
     */
    fun handleDeviceSettingsRequest(forResult: Boolean): Boolean {
        if (!devicePreferences.hasPairedDevice()) {
            settingsControllerListener.onConnectionRequest(ConnectionRequest.PAIR_DEVICE, forResult)
        } else {
            if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value != true) {
                settingsControllerListener.startConnectivityPreconditionActivity("Settings")
            } else {
                settingsControllerListener.startFragment(FragmentSettingsType.DEVICE)
            }
        }
        return true
    }

    // checks if tag belongs to a web link and opens it in a browser.
    private fun handleLinkClicked(tag: String): Boolean {
        // Stays null for tags that are not links, and for the Bravetec-only cases, which makes the
        // method return false.
        var uri: Uri? = null
        var flagActivityNewTaskToOpenLink = false
        when (tag) {
            "settings_about_txt_link_2" -> {
                uri = when {
                    Utils.isBravetecVariant() -> { Uri.parse(context.getString(R.string.third_party_libraries_link)) }
                    else -> { Uri.parse(context.getString(R.string.user_survey_dialog_link)) }
                }
                // Only this link is opened with the new-task flag and the application context.
                flagActivityNewTaskToOpenLink = true
            }
            "settings_about_txt_third_party_license" -> {
                uri = Uri.parse(context.resources.getString(R.string.settings_third_party_licenses_url))
            }
            "settings_accessories_button_view_all" -> {
                uri = Uri.parse(context.getString(R.string.settings_accessories_url))
            }
            "manage_my_account" -> {
                uri = Uri.parse(context.resources.getString(R.string.settings_manage_account))
            }
            "settings_other_apps_button" -> {
                uri = Uri.parse(context.getString(R.string.settings_other_apps_bamboo_paper_url))
            }
            "settings_my_inkspace" -> {
                // The non-Bravetec variant opens these three links directly; Bravetec leaves them
                // to handleOpenFragment, which asks first.
                if (!Utils.isBravetecVariant()) {
                    uri = Uri.parse(context.resources.getString(R.string.settings_manage_account))
                }
            }
            "settings_help" -> {
                if (!Utils.isBravetecVariant()) {
                    uri = Uri.parse(context.resources.getString(R.string.settings_help_url))
                }
            }
            "settings_tutorials" -> {
                if (!Utils.isBravetecVariant()) {
                    uri = Uri.parse(context.resources.getString(R.string.tutorials_url))
                }
            }
        }
        return if (uri != null) {
            followLink(uri, flagActivityNewTaskToOpenLink)
            true
        } else {
            false
        }
    }

    private fun followLink(uri: Uri, flagActivityNewTaskToOpenLink: Boolean) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        if (flagActivityNewTaskToOpenLink) {
            // launching from the application context requires a new task
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The context matches the flag: application context with a new task, otherwise the
        // controller's context.
        customTabsIntent.launchUrl(if (flagActivityNewTaskToOpenLink) context.applicationContext else context, uri)
    }

    /**
     * Logs "Started" or "Canceled" for the choice; only the positive button goes on to
     * performLogout.
     */
    private fun onLogout() {
        val messageResId: Int = R.string.cloud_logout_dialog_description

        CustomDialog.Builder(context)
                .setPositiveButtonClickListener({ _ ->
                    firebaseAnalyticsUtils.makeLogOutAnalyticsEvent("InkspaceSettings", "Started")
                    performLogout()
                })
                .setNegativeButtonClickListener({ _ ->
                    firebaseAnalyticsUtils.makeLogOutAnalyticsEvent("InkspaceSettings", "Canceled")
                })
                .setTitleText(R.string.settings_item_log_out_header)
                .setDescriptionText(messageResId)
                .setPositiveButtonText(R.string.custom_dialog_button_ok)
                .setNegativeButtonText(R.string.custom_dialog_button_cancel)
                .build()
                .show()
    }

    private fun performLogout() {
        // Errors are ignored here, so a failed logout leaves the page and preferences unchanged.
        nimbusAuthenticator.logout(object : AuthenticationListener<Boolean> {
            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {}

            // On success the sync options are reset, the scheduler is told, and the library is
            // reloaded before the analytics event and closing the page.
            override fun onSuccess(result: Boolean) {
                accountPreferences.resetSyncOptions()
                cloudSyncScheduler.onLogout()
                val manager = DatabaseManager.getInstance(context)
                manager.reloadLibrary()

                firebaseAnalyticsUtils.makeLogOutConfirmedAnalyticsEvent("InkspaceSettings")
                settingsControllerListener.onToolbarActionButtonPressed()
            }
        })
    }

    /**
     * Missing parts become empty strings around one space, so no user gives a single space and a
     * profile with only a first name gives that name followed by a space.
     */
    fun getUserName(): String {
        return "${user?.firstName ?: ""} ${user?.lastName ?: ""}"
    }

    fun setSettingsPageHeader(header: String) {
        rootView.setToolbarActionText(header)
    }

    fun getPreferredOrientation(): Int {
        return devicePreferences.preferredOrientation
    }

    /**
     * Re-selecting the current orientation neither writes nor logs an analytics event.
     */
    private fun setChangedPosition(position: Int) {
        if (devicePreferences.preferredOrientation != position) {
            devicePreferences.preferredOrientation = position
            firebaseAnalyticsUtils.makeDeviceOrientationChangeAnalyticsEvent("SettingsDeviceOrientation", position)
        }
    }

    fun getLastSyncTime(): CharSequence? {
        val cloudService = CloudServiceProvider.getCloudService(context)
        // A last sync time of -1 means no sync has happened and gives null; otherwise a relative
        // string with second resolution that falls back to a date beyond a week.
        return if (cloudService.lastSyncTime == -1L) {
            null
        } else {
            DateUtils.getRelativeDateTimeString(context, cloudService.lastSyncTime, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
        }
    }

    /**
     * Call when the sync settings open, before any change, so checkSyncConditions has a baseline.
     */
    fun initSyncStatus() {
        isSyncInitiallyEnabled = accountPreferences.cloudSyncEnabled
    }

    /**
     * Compares net state only: turning sync on and back off before this runs notifies the
     * scheduler of nothing.
     */
    fun checkSyncConditions() {
        if (isSyncInitiallyEnabled != accountPreferences.cloudSyncEnabled)
            cloudSyncScheduler.onSyncEnabledChanged()
    }

    /**
     * Setting isChecked can fire onCheckedChanged again; the equality guard there stops this from
     * writing or logging twice.
     */
    fun toggleCheckButtons(view: View?) {
        view?.let {
            val cloudSyncEnabled = accountPreferences.cloudSyncEnabled
            view.findViewById<SwitchCompat>(R.id.settings_item_enable_sync_switch)?.isChecked = cloudSyncEnabled
        }
    }

    /**
     * Copies the stored device name, last sync, battery, firmware and background-sync flag into
     * the device page.
     */
    fun fillDeviceInfoSettings(view: SettingsDiscoveryView) {
        view.setDeviceName(devicePreferences.deviceName)
        view.setLastSynced(devicePreferences.deviceLastSyncTime)
        view.setBatteryLevel(devicePreferences.deviceLastBatteryLevel)
        view.setFirmwareVersion(devicePreferences.deviceFirmwareVersion)
        view.setBackgroundSyncEnabled(devicePreferences.deviceBackgroundSyncEnabled)
    }

    fun onCloudLoginSuccess() {
        settingsControllerListener.startFragment(FragmentSettingsType.INKSPACE)
    }

    /**
     * Does nothing unless the page on screen is the device discovery page.
     */
    private fun updateSmartPadSetttingsView() {
        (currentView as? SettingsDiscoveryView)?.let { settingsDiscoveryView ->
            fillDeviceInfoSettings(settingsDiscoveryView)
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when(buttonView.id) {
            R.id.settings_item_enable_sync_switch -> {
                // Only a real change writes the preference and logs, which keeps the call from
                // toggleCheckButtons from looping.
                if (accountPreferences.cloudSyncEnabled != isChecked) {
                    accountPreferences.cloudSyncEnabled = isChecked
                    firebaseAnalyticsUtils.makeSyncSettingsToggleAnalyticsEvent("InkspaceSettings", "Basic", isChecked)
                    toggleCheckButtons(currentView)
                }
            }
            R.id.settings_background_sync_switch -> {
                // Unlike the sync switch this case has no equality check, so every callback writes
                // and logs.
                devicePreferences.deviceBackgroundSyncEnabled = isChecked
                firebaseAnalyticsUtils.makeSyncSettingsToggleAnalyticsEvent("DeviceSettings", "Background", isChecked)
            }
            R.id.settings_google_analytics_switch -> {
                // Turning analytics off also turns off Firebase analytics and performance
                // collection, and turning it on re-enables both.
                val appPreferences = Preferences.getAppPreferences(context)
                appPreferences.setGoogleAnalyticsEnabled(isChecked)
                firebaseAnalyticsUtils.setAnalyticsEnabled(isChecked)

                val performance = FirebasePerformance.getInstance()
                performance.isPerformanceCollectionEnabled = isChecked
            }
        }
    }

    private fun showUnpairAlert() {
        val dialog:AlertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.settings_item_unpair)
                .setMessage(R.string.unpair_alert_message)
                .setPositiveButton(R.string.unpair_alert_positive_button) { _, _ -> unpairSmartpad() }
                .setNegativeButton(R.string.application_button_cancel) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                .setCancelable(true)
                .show()
        dialog.applyTitleFontStyle()
    }

    private fun showSyncInProgressDialog() {
        // Not cancelable, so it can only be closed with OK.
        val dialog:AlertDialog = AlertDialog.Builder(context)
                .setTitle(R.string.sync_in_progress_alert_title)
                .setMessage(R.string.sync_in_progress_alert_description)
                .setPositiveButton(R.string.custom_dialog_button_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .setCancelable(false)
                .show()
        dialog.applyTitleFontStyle()
    }

    private fun unpairSmartpad() {
        // Forgets the device and clears the application id before resetting the low-battery event,
        // so the next step sees no paired device.
        devicePreferences.forgetPairedDevice()
        Preferences.getAppPreferences(context).clearApplicationId()
        SmartpadServiceState.isDeviceBatteryLow.value = LiveDataEvent(false)
        // With no device paired, this now always takes the pairing branch, with forResult set to
        // true.
        handleDeviceSettingsRequest(true)
    }
}
