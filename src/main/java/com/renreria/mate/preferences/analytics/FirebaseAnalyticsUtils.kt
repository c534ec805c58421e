/*
 * Sends app events to Firebase Analytics, each as an event name plus a Bundle of string, boolean
 * or int parameters. One shared instance, built by getInstance from the application context, holds
 * the Firebase Analytics and Crashlytics handles and the device and app preference stores. Every
 * public make...Event method starts from a base Bundle. getDefaultBundle adds the screen name and
 * the current logged-in flag, while getDefaultOnBoardingBundle, used by the setup-flow events,
 * adds only a screen name. Each method then adds its own parameters, some mapped by private
 * helpers from the device type or an orientation index, and passes the bundle to logEvent under a
 * name from the companion object. analyticsCheck decides at runtime whether analytics collection
 * is switched on.
 */
package com.renreria.mate.preferences.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * The constructor is private, so instances come only from getInstance in the companion object,
 * which keeps a single one per process.
 */
class FirebaseAnalyticsUtils private constructor(appContext: Context) {

    /**
     * getDefaultBundle reads hasLoggedUser from this object on every call, so each event reports
     * the login state at the moment it is logged, not at construction time.
     */
    private val nimbusAuthenticator: NimbusAuthenticator
    /**
     * getInkspaceDeviceName reads deviceType and widthDP from here each time a device-bearing
     * event is built, so a device paired after this instance was created is still reported.
     */
    private val devPref: DevicePreferences = Preferences.getDevicePreferences(appContext)
    /**
     * Supplies isGoogleAnalyticsEnabled, the only preference analyticsCheck consults.
     */
    private val appPref: AppPreferences = Preferences.getAppPreferences(appContext)
    /**
     * The constructor receives the application context, so holding these handles in the singleton
     * keeps no Activity alive.
     */
    private val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)

    /**
     * Crashlytics takes no context; analyticsCheck switches its collection on unconditionally.
     */
    private val mFirebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    init {
        nimbusAuthenticator = NimbusAuthenticator
    }

    /**
     * Delegates to Utils on every read, so the value is never cached in this instance.
     */
    val isBravetecVariant: Boolean
        get() = Utils.isBravetecVariant()


    /**
     * Returns the analytics label for the stored device type, or null for any type not listed. The
     * auto-authentication, login and pair-success events store this result under inkspaceDevice.
     */
    private fun getInkspaceDeviceName(): String? {
        return when (devPref.deviceType) {
            InkDeviceType.BAMBOO_SPARK -> "Discovery"
            InkDeviceType.BAMBOO_SLATE -> "Columbia Creative"
            // For this type and the next, the label depends on the stored width. A widthDP of
            // exactly 592 picks the first label, and every other width picks the second. For
            // example, 592 yields the first string and 800 the second.
            InkDeviceType.INTUOS_PRO -> if (devPref.widthDP == 592) "Viper A5" else "Viper A4"
            InkDeviceType.SKETCHPAD_PRO -> if (devPref.widthDP == 592) "Columbia A5" else "Columbia A4"
            InkDeviceType.MB_AUGMENTED_PAPER -> "Mont Blanc Augmented Paper"
            InkDeviceType.MB_AUGMENTED_PAPER_PLUS -> "Mont Blanc Augmented Paper 2"
            else -> null
        }
    }

    /**
     * Switches Firebase Analytics collection on or off. This is the only path in this class that
     * can pass false, because analyticsCheck only ever passes true.
     */
    fun setAnalyticsEnabled(enabled: Boolean) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
    }

    /**
     * Enables analytics only when the stored preference allows it. When the preference is off,
     * collection is left in whatever state it already had and is not turned off. Crashlytics
     * collection is enabled in both cases.
     */
    fun analyticsCheck(context: Context) {
        if (appPref.isGoogleAnalyticsEnabled) {
            setAnalyticsEnabled(true)
        }
        mFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true)
    }

    /**
     * Base bundle for in-app events: screenName, which may be null, and loggedIn, the
     * authenticator's current hasLoggedUser. Each call creates a fresh Bundle, so callers can add
     * keys without affecting other events.
     */
    private fun getDefaultBundle(screenName: String?): Bundle {
        val bundle = Bundle()
        bundle.putString(ANALYTICS_EVENT_KEY_SCREEN_NAME, screenName)
        // This is a boolean parameter, unlike the string and int values the event methods add.
        bundle.putBoolean(ANALYTICS_EVENT_KEY_LOGGED_IN, nimbusAuthenticator.hasLoggedUser)
        return bundle
    }

    /**
     * Base bundle for setup-flow events, which carry only the screen name and omit loggedIn. Every
     * setup-flow caller passes a companion constant here rather than a caller-supplied name.
     */
    private fun getDefaultOnBoardingBundle(screenName: String?): Bundle {
        val bundle = Bundle()
        bundle.putString(ANALYTICS_EVENT_KEY_SCREEN_NAME, screenName)
        return bundle
    }

    /**
     * Logs screenLoad with the base parameters only.
     */
    fun makeScreenChangeAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_SCREEN_LOAD, bundle)
    }

    fun makeAutoAuthentUserAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        // When the device type has no label, the inkspaceDevice value stored here is null.
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DATA_LOADED, bundle)
    }

    fun makeSuccessfulLoginAnalyticsEvent(screenName: String, loginMethod: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        // The login method is passed through as given, with no mapping.
        bundle.putString(ANALYTICS_EVENT_KEY_LOGIN_METHOD, loginMethod)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ACCOUNT_LOGIN, bundle)
    }

    fun makeSyncSettingsToggleAnalyticsEvent(
        screenName: String,
        syncType: String,
        isEnabled: Boolean
    ) {
        // Maps the toggle to the text sent under interaction: true gives On and false gives Off.
        // The sync type is passed through unchanged.
        val settingsValue = if (isEnabled) "On" else "Off"
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, settingsValue)
        bundle.putString(ANALYTICS_EVENT_KEY_SYNC_TYPE, syncType)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CHANGE_SYNC_SETTINGS, bundle)
    }

    fun makeChangeExportLanguageAnalyticsEvent(screenName: String, language: String) {
        val bundle = getDefaultBundle(screenName)
        // The interaction is fixed to Export, so this event only ever reports the export-language
        // setting.
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, "Export")
        bundle.putString(ANALYTICS_EVENT_KEY_LANGUAGE, language)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CHANGE_LANG_SETTINGS, bundle)
    }

    fun makeDevicePairSuccessfulAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        // The pairing method is always BTLE, for both pair success and pair failure. Only success
        // also carries the device label.
        bundle.putString(ANALYTICS_EVENT_KEY_PAIRING_METHOD, "BTLE")
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_PAIR_DEVICE_SUCCESS, bundle)
    }

    fun makeDevicePairFailureAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_PAIRING_METHOD, "BTLE")
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_PAIR_DEVICE_FAILURE, bundle)
    }

    fun makeContentTransferAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        // The page count is sent as a string, so 3 becomes the text "3". Rotate, combine, delete
        // and add-tag do the same. The setup-flow search and confirmation times use putInt
        // instead, so similar counts reach Firebase as different types depending on the event.
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_TRANSFER_DEVICE_CONTENT, bundle)
    }

    fun makeDeviceOrientationChangeAnalyticsEvent(screenName: String, orientation: Int) {
        val bundle = getDefaultBundle(screenName)
        // Uses the Content labels from getOrientation, so an index of 1 is logged as Content
        // Bottom. The setup-flow orientation event uses getOrientationId under a key with the same
        // text, orientation, so one parameter name carries two label sets depending on the event.
        bundle.putString(ANALYTICS_EVENT_KEY_ORIENTATION, getOrientation(orientation))
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CHANGE_DEVICE_ORIENTATION, bundle)
    }

    /**
     * The interaction that started the logout is recorded here. The confirmation is a separate
     * event, logged by the next method with base parameters only.
     */
    fun makeLogOutAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CLOUD_LOGOUT, bundle)
    }

    fun makeLogOutConfirmedAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CLOUD_LOGOUT_CONFIRMED, bundle)
    }

    fun makeContentSearchAnalyticsEvent(screenName: String, numberOfResults: Int) {
        val bundle = getDefaultBundle(screenName)
        // The result count is sent as text, so zero results is logged as "0" rather than leaving
        // the parameter out.
        bundle.putString(ANALYTICS_EVENT_KEY_NUMBER_OF_RESULTS, numberOfResults.toString())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CLOUD_SEARCH, bundle)
    }

    fun makePageRotateAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ROTATE_PAGES, bundle)
    }

    fun makeCombinePagesAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_COMBINE_PAGES, bundle)
    }

    fun makeContentEditStartedAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_CONTENT_EDIT_STARTED, bundle)
    }

    fun makeEndEditModeAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        // The saved parameter always carries the fixed text Saved.
        bundle.putString(ANALYTICS_EVENT_KEY_SAVED, "Saved")
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_END_EDIT_MODE, bundle)
    }

    fun makeEditContentAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        // The interaction text is passed through unchanged, as in the split, logout, update and
        // manage-tag events.
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_EDIT_CONTENT, bundle)
    }

    fun makeSplitPagetAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_SPLIT_PAGE, bundle)
    }

    fun makeDeleteContentAnalyticsEvent(
        screenName: String,
        interaction: String,
        numberOfPages: Int
    ) {
        val bundle = getDefaultBundle(screenName)
        // The delete event carries both the interaction and the page count as strings, e.g. 2
        // pages becomes "2".
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DELETE_CONTENT, bundle)
    }

    fun makeExportAttemptAnalyticsEvent(
        screenName: String,
        fileType: String,
        interaction: String
    ) {
        val bundle = getDefaultBundle(screenName)
        // The file type and interaction are both free text from the caller and are sent as given.
        bundle.putString(ANALYTICS_EVENT_KEY_FILE_TYPE, fileType)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_EXPORT_ATTEMPTED, bundle)
    }

    fun makeStartUpdateAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_START_UPDATE, bundle)
    }

    fun makeAddTagAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        // Tag addition reports how many pages were tagged. Tag removal below reports only the base
        // parameters.
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_TAG_CONTENT_ADD, bundle)
    }

    fun makeRemoveTagAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_TAG_CONTENT_REMOVE, bundle)
    }

    fun makeManageTagAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_MANAGE_TAGS, bundle)
    }

    fun makeFilterByTagAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_FILTER_BY_TAG, bundle)
    }

    //onBoarding events
    fun makeTermsAcceptedAnalyticsEvent() {
        // From here on, the setup-flow events use fixed screen names and never carry loggedIn.
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_TERMS_OF_USE)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_TERMS_ACCEPTED, bundle)
    }

    fun makePairDeviceAnalyticsEvent() {
        // This event and the next share the Welcome screen name and differ only in event name.
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_WELCOME)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_PAIR_DEVICE, bundle)
    }

    fun makeOnBoardingLoginAnalyticsEvent() {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_WELCOME)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ON_BOARDING_LOGIN, bundle)
    }

    fun makeLocationPermissionGrantedAnalyticsEvent() {
        // This event and the next three share the Permissions screen name; only the event name
        // tells them apart.
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_PERMISSIONS)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_LOCATION_ALLOWED, bundle)
    }

    fun makeLocationServiceEnabledAnalyticsEvent() {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_PERMISSIONS)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_LOCATION_SERVICE_ON, bundle)
    }

    fun makeBluetoothServiceEnabledAnalyticsEvent() {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_PERMISSIONS)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_BLUETOOTH_ON, bundle)
    }

    fun makePermissionsAllowedAnalyticsEvent() {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_NAME_PERMISSIONS)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_PERMISSIONS_ALLOWED, bundle)
    }

    fun makeDeviceSelectedAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_SELECTED)
        // Setup-flow events send the caller's device name under deviceId.
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_SELECTED, bundle)
    }

    fun makeOrientationSelectedAnalyticsEvent(
        deviceName: String,
        orientation: Int
    ) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_ORIENTATION)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        // Indices 0 to 3 map to portrait or landscape, right- or left-handed; for example, 2 gives
        // Portrait - Left Handed.
        bundle.putString(
            ANALYTICS_EVENT_PARAM_KEY_ORIENTATION,
            getOrientationId(orientation)
        )
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ORIENTATION_SELECTED, bundle)
    }

    fun makeDeviceTurnOnAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_TURN_ON)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_TURN_ON, bundle)
    }

    fun makeDeviceDiscoveringAnalyticsEvent(deviceName: String, deviceCountFound: Int) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_DISCOVERING)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        // The event name itself encodes the count: 0 logs noDevicesDiscovered, 1 logs
        // singleDeviceDiscovered, and 2 or more logs multipleDevicesDiscovered. The exact count is
        // not sent as a parameter.
        val discoveredKey = when {
            deviceCountFound == 0 -> ANALYTICS_EVENT_KEY_NO_DEVICES_DISCOVERED
            deviceCountFound == 1 -> ANALYTICS_EVENT_KEY_SINGLE_DEVICE_DISCOVERED
            deviceCountFound > 1 -> ANALYTICS_EVENT_KEY_MULTIPLE_DEVICES_DISCOVERED
            else -> ANALYTICS_EVENT_KEY_MULTIPLE_DEVICES_DISCOVERED
        }
        mFirebaseAnalytics.logEvent(discoveredKey, bundle)
    }

    fun makeDeviceSearchTimeAnalyticsEvent(
        deviceName: String,
        deviceSearchTimeSeconds: Int
    ) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_DISCOVERING)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        // The search time is stored as an int, so 12 seconds stays the number 12 rather than text.
        bundle.putInt(ANALYTICS_EVENT_PARAM_KEY_SEARCH_TIME, deviceSearchTimeSeconds)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_SEARCH_TIME, bundle)
    }

    fun makeDeviceConfirmationConnectedAnalyticsEvent(
        deviceName: String,
        confirmationTimeSeconds: Int
    ) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_CONFIRMATION)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        // The confirmation time is stored as an int, like the search time above.
        bundle.putInt(ANALYTICS_EVENT_PARAM_KEY_CONFIRMATION_TIME, confirmationTimeSeconds)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_CONNECTED, bundle)
    }

    fun makeDeviceConfirmationDisconnectedAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_CONFIRMATION)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        // Disconnect and the connection-lost event below share the confirmation screen name. They
        // differ only in event name, deviceDisconnected versus deviceFailedAttempt.
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_DISCONNECTED, bundle)
    }

    fun makeDeviceConfirmationConnectionLostAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_DEVICE_CONFIRMATION)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEVICE_FAILED_ATTEMPT, bundle)
    }

    fun makeSignUpAnalyticsEvent(deviceName: String) {
        // Sign-up and the use-offline event below share the same screen name and are told apart by
        // event name.
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_INKSPACE_PLUS)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_SIGN_UP, bundle)
    }


    fun makeUseOfflineAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_INKSPACE_PLUS)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_USE_OFFLINE, bundle)
    }

    fun makeOnBoardingDoneAnalyticsEvent(deviceName: String) {
        val bundle = getDefaultOnBoardingBundle(ANALYTICS_EVENT_SCREEN_ON_BOARDING_COMPLETED)
        bundle.putString(ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID, deviceName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ON_BOARDING_COMPLETED, bundle)
    }

    fun makeStartOverAnalyticsEvent(screenName: String) {
        // Unlike the setup-flow events around it, start-over takes the caller's screen name and
        // uses the base bundle, so it also carries loggedIn. Its event is sent under the name
        // Retry.
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_START_OVER, bundle)
    }

    //templates analytics
    fun makeManageTemplatesAnalyticsEvent(screenName: String) {
        // The template events use the base bundle, so each carries loggedIn alongside the caller's
        // screen name.
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_MANAGE_TEMPLATES, bundle)
    }

    fun makeDefaultTemplateAnalyticsEvent(screenName: String, templateType: String) {
        val bundle = getDefaultBundle(screenName)
        // The template type is passed through as given, under templateType.
        bundle.putString(
            ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE,
            templateType
        )
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DEFAULT_TEMPLATE, bundle)
    }

    fun makeAddTemplateAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ADD_TEMPLATE, bundle)
    }

    fun makeDeleteTemplateAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_DELETE_TEMPLATE, bundle)
    }

    fun makeAssignTemplateAnalyticsEvent(screenName: String, templateType: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(
            ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE,
            templateType
        )
        mFirebaseAnalytics.logEvent(ANALYTICS_EVENT_KEY_ASSIGN_TEMPLATE, bundle)
    }

    // Maps the device orientation value (0..3) to the analytics label.
    private fun getOrientation(orientValue: Int): String {
        // Values outside that range produce an empty label instead of throwing.
        return when (orientValue) {
            0 -> "Content Right"
            1 -> "Content Bottom"
            2 -> "Content Left"
            3 -> "Content Top"
            else -> ""
        }
    }

    private fun getOrientationId(orientation: Int): String {
        // Out-of-range values fall back to the right-handed portrait label, so in the logged data
        // they look the same as 0.
        return when (orientation) {
            0 -> ANALYTICS_EVENT_VALUE_ORIENTATION_ID_PORTRAIT
            1 -> ANALYTICS_EVENT_VALUE_ORIENTATION_ID_LANDSCAPE
            2 -> ANALYTICS_EVENT_VALUE_ORIENTATION_ID_REVERSE_PORTRAIT
            3 -> ANALYTICS_EVENT_VALUE_ORIENTATION_ID_REVERSE_LANDSCAPE
            else -> ANALYTICS_EVENT_VALUE_ORIENTATION_ID_PORTRAIT
        }
    }

    /**
     * Holds event names, parameter keys, screen-name constants and the singleton. The screen-name
     * and template-type constants that are public can be read outside this class. The event and
     * parameter keys are private, so events can only be built through the methods above.
     */
    companion object {
        const val ANALYTICS_EVENT_SCREEN_NAME_CONNECT_DEVICE = "ConnectDevice"
        const val ANALYTICS_EVENT_SCREEN_NAME_INKSPACE_SETTINGS = "InkspaceSettings"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_SETTINGS = "DeviceSettings"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_ORIENTATION = "OnBoardingDeviceOrientation"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_PAIR_START = "DevicePairingStarted"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_CONNECTED = "DeviceConnected"
        const val ANALYTICS_EVENT_SCREEN_NAME_LIVE_MODE = "LiveMode"
        const val ANALYTICS_EVENT_SCREEN_NAME_PREVIEW = "PreviewPage"
        const val ANALYTICS_EVENT_SCREEN_NAME_ENTER_DEVICE_NAME = "EnterDeviceName"
        const val ANALYTICS_EVENT_SCREEN_NAME_EXPORT_LANGUAGE = "ExportLanguage"
        const val ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING_SUCCESS = "OnBoardingSuccess"
        const val ANALYTICS_EVENT_SCREEN_NAME_SETTINGS_DEVICE_ORIENT = "SettingsDeviceOrientation"
        const val ANALYTICS_EVENT_SCREEN_NAME_LIBRARY = "Library"
        const val ANALYTICS_EVENT_SCREEN_NAME_EDIT_NOTE = "EditNote"
        const val ANALYTICS_EVENT_SCREEN_NAME_SPLIT_NOTE = "SplitNote"
        const val ANALYTICS_EVENT_SCREEN_NAME_TEXT_SEARCH = "TextSearch"
        const val ANALYTICS_EVENT_SCREEN_NAME_TAG_MANAGER = "TagManager"
        const val ANALYTICS_EVENT_SCREEN_NAME_PAIR_DEVICE = "PairDevice"

        //templates manager screen
        const val ANALYTICS_EVENT_SCREEN_TEMPLATES_MANAGER = "Templates Manager"

        /**
         * Despite its name, this value is the plain text Settings.
         */
        const val ANALYTICS_EVENT_SCREEN_MANAGE_TEMPLATES = "Settings"

        //    TEMPLATE_TYPE
        const val ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE_BLANK = "templateTypeBlank"
        const val ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE_LINED = "templateTypeLined"
        const val ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE_CUSTOM = "templateTypeCustom"

        //events keys
        private const val ANALYTICS_EVENT_KEY_SCREEN_LOAD = "screenLoad"
        /**
         * Although it sits among the event names, this is used only as a parameter key, under
         * which several methods put their interaction text.
         */
        private const val ANALYTICS_EVENT_KEY_INTERACTION = "interaction"
        private const val ANALYTICS_EVENT_KEY_DATA_LOADED = "dataLoaded"
        private const val ANALYTICS_EVENT_KEY_ACCOUNT_LOGIN = "accountLogin"
        private const val ANALYTICS_EVENT_KEY_CHANGE_SYNC_SETTINGS = "changeSyncSettings"
        private const val ANALYTICS_EVENT_KEY_CHANGE_LANG_SETTINGS = "changeLanguageSetting"
        private const val ANALYTICS_EVENT_KEY_PAIR_DEVICE_SUCCESS = "pairDeviceSuccess"
        private const val ANALYTICS_EVENT_KEY_PAIR_DEVICE_FAILURE = "pairDeviceFailure"
        private const val ANALYTICS_EVENT_KEY_TRANSFER_DEVICE_CONTENT = "transferDeviceContent"
        private const val ANALYTICS_EVENT_KEY_CHANGE_DEVICE_ORIENTATION = "changeDeviceOrientation"
        private const val ANALYTICS_EVENT_KEY_CLOUD_LOGOUT = "cloudLogout"
        private const val ANALYTICS_EVENT_KEY_CLOUD_LOGOUT_CONFIRMED = "cloudLogoutConfirmed"
        private const val ANALYTICS_EVENT_KEY_CLOUD_SEARCH = "cloudSearch"
        private const val ANALYTICS_EVENT_KEY_ROTATE_PAGES = "rotatePages"
        private const val ANALYTICS_EVENT_KEY_COMBINE_PAGES = "combinePages"
        private const val ANALYTICS_EVENT_KEY_CONTENT_EDIT_STARTED = "contentEditStarted"
        private const val ANALYTICS_EVENT_KEY_END_EDIT_MODE = "endEditMode"
        private const val ANALYTICS_EVENT_KEY_EDIT_CONTENT = "editContent"
        private const val ANALYTICS_EVENT_KEY_SPLIT_PAGE = "splitPage"
        private const val ANALYTICS_EVENT_KEY_DELETE_CONTENT = "deleteContent"
        private const val ANALYTICS_EVENT_KEY_EXPORT_ATTEMPTED = "exportAttempted"
        private const val ANALYTICS_EVENT_KEY_EXPORT_TO_DESTINATION_SUCCESS =
            "exportToDestinationSuccess"
        private const val ANALYTICS_EVENT_KEY_START_UPDATE = "startUpdate"
        private const val ANALYTICS_EVENT_KEY_TAG_CONTENT_ADD = "tagContentAdd"
        private const val ANALYTICS_EVENT_KEY_TAG_CONTENT_REMOVE = "tagContentRemove"
        private const val ANALYTICS_EVENT_KEY_MANAGE_TAGS = "manageTags"
        private const val ANALYTICS_EVENT_KEY_FILTER_BY_TAG = "filterByTag"
        /**
         * Several logged names differ from their constant names. Setup completion is sent as
         * deviceSetupCompleted and setup login as login. Below, sign-up is sent as login_SignUp,
         * use-offline as inkspacePlusSkipped and start-over as Retry. Firebase receives the string
         * values, not the constant names.
         */
        private const val ANALYTICS_EVENT_KEY_ON_BOARDING_COMPLETED = "deviceSetupCompleted"
        private const val ANALYTICS_EVENT_KEY_ON_BOARDING_LOGIN = "login"
        private const val ANALYTICS_EVENT_KEY_PAIR_DEVICE = "pairDevice"
        private const val ANALYTICS_EVENT_KEY_TERMS_ACCEPTED = "termsAccepted"
        private const val ANALYTICS_EVENT_KEY_LOCATION_ALLOWED = "locationAllowed"
        private const val ANALYTICS_EVENT_KEY_LOCATION_SERVICE_ON = "locationServiceTurnedOn"
        private const val ANALYTICS_EVENT_KEY_BLUETOOTH_ON = "bluetoothTurnedOn"
        private const val ANALYTICS_EVENT_KEY_PERMISSIONS_ALLOWED = "permissionsAllowed"
        private const val ANALYTICS_EVENT_KEY_DEVICE_SELECTED = "deviceSelected"
        private const val ANALYTICS_EVENT_KEY_ORIENTATION_SELECTED = "orientationSelected"
        private const val ANALYTICS_EVENT_KEY_DEVICE_TURN_ON = "deviceTurnedOn"
        private const val ANALYTICS_EVENT_KEY_NO_DEVICES_DISCOVERED = "noDevicesDiscovered"
        private const val ANALYTICS_EVENT_KEY_SINGLE_DEVICE_DISCOVERED = "singleDeviceDiscovered"
        private const val ANALYTICS_EVENT_KEY_MULTIPLE_DEVICES_DISCOVERED =
            "multipleDevicesDiscovered"
        private const val ANALYTICS_EVENT_KEY_DEVICE_SEARCH_TIME = "deviceSearchTime"
        private const val ANALYTICS_EVENT_KEY_DEVICE_CONNECTED = "deviceConnected"
        private const val ANALYTICS_EVENT_KEY_DEVICE_DISCONNECTED = "deviceDisconnected"
        private const val ANALYTICS_EVENT_KEY_DEVICE_FAILED_ATTEMPT = "deviceFailedAttempt"
        private const val ANALYTICS_EVENT_KEY_SIGN_UP = "login_SignUp"
        private const val ANALYTICS_EVENT_KEY_USE_OFFLINE = "inkspacePlusSkipped"
        private const val ANALYTICS_EVENT_KEY_START_OVER = "Retry"

        //    templates
        private const val ANALYTICS_EVENT_KEY_MANAGE_TEMPLATES = "manageTemplates"
        /**
         * This name starts with a capital letter, unlike the neighbouring template events.
         * Firebase event names are case sensitive, so changing its case would log a different
         * event.
         */
        private const val ANALYTICS_EVENT_KEY_DEFAULT_TEMPLATE = "DefaultTemplate"
        private const val ANALYTICS_EVENT_KEY_ADD_TEMPLATE = "addTemplate"
        private const val ANALYTICS_EVENT_KEY_DELETE_TEMPLATE = "deleteTemplate"
        private const val ANALYTICS_EVENT_KEY_ASSIGN_TEMPLATE = "assignTemplate"

        //events params keys
        private const val ANALYTICS_EVENT_KEY_SCREEN_NAME = "screenName"
        private const val ANALYTICS_EVENT_KEY_LOGGED_IN = "loggedIn"
        private const val ANALYTICS_EVENT_KEY_RENRERIA_ID = "renreriaId"
        private const val ANALYTICS_EVENT_KEY_INKSPACE_DEVICE = "inkspaceDevice"
        private const val ANALYTICS_EVENT_KEY_LOGIN_METHOD = "loginMethod"
        private const val ANALYTICS_EVENT_KEY_SYNC_TYPE = "syncType"
        private const val ANALYTICS_EVENT_KEY_LANGUAGE = "language"
        private const val ANALYTICS_EVENT_KEY_PAIRING_METHOD = "pairingMethod"
        private const val ANALYTICS_EVENT_KEY_NUM_OF_PAGES = "numberOfPages"
        /**
         * Has the same text as the setup-flow orientation key further down, so both orientation
         * label sets arrive under one parameter name.
         */
        private const val ANALYTICS_EVENT_KEY_ORIENTATION = "orientation"
        private const val ANALYTICS_EVENT_KEY_NUMBER_OF_RESULTS = "numberOfResults"
        private const val ANALYTICS_EVENT_KEY_DESTINATION = "destination"
        private const val ANALYTICS_EVENT_KEY_SAVED = "saved"
        /**
         * Holds the device name passed in by setup-flow callers, not an identifier produced here.
         */
        private const val ANALYTICS_EVENT_PARAM_KEY_DEVICE_ID = "deviceId"
        private const val ANALYTICS_EVENT_PARAM_KEY_SEARCH_TIME = "searchTime"
        private const val ANALYTICS_EVENT_PARAM_KEY_CONFIRMATION_TIME = "confirmationTime"
        private const val ANALYTICS_EVENT_PARAM_KEY_ORIENTATION = "orientation"
        /**
         * Read by getOrientationId, where indices 0 to 3 select these four labels in order.
         */
        private const val ANALYTICS_EVENT_VALUE_ORIENTATION_ID_PORTRAIT =
            "Portrait - Right Handed"
        private const val ANALYTICS_EVENT_VALUE_ORIENTATION_ID_LANDSCAPE =
            "Landscape - Right Handed"
        private const val ANALYTICS_EVENT_VALUE_ORIENTATION_ID_REVERSE_PORTRAIT =
            "Portrait - Left Handed"
        private const val ANALYTICS_EVENT_VALUE_ORIENTATION_ID_REVERSE_LANDSCAPE =
            "Landscape - Left Handed"
        private const val ANALYTICS_EVENT_KEY_FILE_TYPE = "fileType"

        //templates
        private const val ANALYTICS_EVENT_PARAM_KEY_TEMPLATE_TYPE = "templateType"

        /**
         * Screen names for getDefaultOnBoardingBundle. The private ones are used only inside this
         * class, while the public ones below can also be read elsewhere.
         */
        private const val ANALYTICS_EVENT_SCREEN_NAME_TERMS_OF_USE = "Terms of Use"
        private const val ANALYTICS_EVENT_SCREEN_NAME_WELCOME = "Welcome"
        private const val ANALYTICS_EVENT_SCREEN_NAME_PERMISSIONS = "Permissions"
        const val ANALYTICS_EVENT_SCREEN_DEVICE_SELECTED = "Device Selection"
        const val ANALYTICS_EVENT_SCREEN_DEVICE_ORIENTATION = "Orientation Selection"
        const val ANALYTICS_EVENT_SCREEN_DEVICE_TURN_ON = "Device Turn On"
        const val ANALYTICS_EVENT_SCREEN_DEVICE_DISCOVERING = "Device Discovering"
        const val ANALYTICS_EVENT_SCREEN_DEVICE_CONFIRMATION = "Device Confirmation"
        private const val ANALYTICS_EVENT_SCREEN_INKSPACE_PLUS = "Device Inkspace Plus"
        private const val ANALYTICS_EVENT_SCREEN_ON_BOARDING_COMPLETED = "Device Setup Completed"

        /**
         * Volatile so that a thread reading a non-null instance outside the lock also sees it
         * fully constructed.
         */
        @Volatile
        private var instance: FirebaseAnalyticsUtils? = null

        /**
         * Double-checked locking: the unlocked check avoids synchronization once the instance
         * exists, and the second check inside the lock stops two threads that both saw null from
         * building two instances. Only the first caller's context is used, converted to the
         * application context; later calls with other contexts get the same object.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalyticsUtils {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FirebaseAnalyticsUtils(context.applicationContext)
                    }
                }
            }
            // The non-null assertion holds because every path through the checks above leaves
            // instance assigned, and instance is only ever assigned inside this method.
            return instance!!
        }
    }
}
