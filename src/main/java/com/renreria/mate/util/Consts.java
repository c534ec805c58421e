/*
 * Shared constants used across the app. They cover two time thresholds and the string keys for
 * settings extras, sections, actions, info and about items. They also hold the keys for discovery,
 * terms and onboarding controls, the export names, extensions and page sizes, a mock count, the
 * bitmap compression quality, a market URI and the other-apps keys.
 */
package com.renreria.mate.util;

public class Consts {

    /**
     * Time thresholds
     */
    public static final long SELECT_THRESHOLD = 100;
    /**
     * Both thresholds are longs with no unit stated here; the select threshold, 100, is a fifth of
     * the click threshold, 500.
     */
    public static final long CLICK_THRESHOLD = 500;

    /** Constants for passing extras across the settings fragments */
    public static final String SETTINGS_EXTRA_SECTION = "settings_section";
    /**
     * These keys are matched by their literal text, so changing a value changes the key that every
     * writer and reader must agree on.
     */
    public static final String SETTINGS_EXTRA_FRAGMENT_EXTRAS = "settings_fragment_extras";
    public static final String SETTINGS_EXTRA_SHOW_CANCEL_BUTTON = "settings_show_cancel_button";

    /** Settings Sections */
    public static final String SETTINGS_UNPAIR = "settings_unpair";
    /**
     * Section identifiers compared as strings, so each value must stay distinct from its siblings
     * to pick out a single section.
     */
    public static final String SETTINGS_DEVICE_NAME = "settings_device_name";
    public static final String SETTINGS_DISCOVERY = "settings_discovery";
    public static final String SETTINGS_DEVICE_ORIENTATION = "settings_device_orientation";
    public static final String SETTINGS_LIVE_MODE = "settings_live_mode";
    public static final String SETTINGS_ACCESSORIES = "settings_accessories";
    public static final String SETTINGS_ACCESSORIES_BUTTON = "settings_accessories_button_view_all";
    public static final String SETTINGS_DEBUG_MIGRATE = "settings_debug_migrate";

    /** Settings Actions */
    public static final String SETTINGS_LOG_OUT = "settings_log_out";
    public static final String SETTINGS_MANAGE_ACCOUNT = "manage_my_account";

    /** Settings My Inkspace */
    public static final String SETTINGS_MY_INKSPACE = "settings_my_inkspace";
    public static final String SETTINGS_RENRERIA_CLOUD = "settings_renreria_cloud";

    /** Settings info */
    public static final String SETTINGS_TUTORIALS = "settings_tutorials";
    public static final String SETTINGS_TEMPLATES = "settings_templates";
    public static final String SETTINGS_HELP = "settings_help";

    /** Settings About */
    public static final String SETTINGS_ABOUT = "settings_about";
    /**
     * The numbered about keys differ only in their trailing digit, 1 to 3.
     */
    public static final String SETTINGS_ABOUT_TXT_LINK_1 = "settings_about_txt_link_1";
    public static final String SETTINGS_ABOUT_TXT_LINK_2 = "settings_about_txt_link_2";
    public static final String SETTINGS_ABOUT_TXT_LINK_3 = "settings_about_txt_link_3";
    public static final String SETTINGS_ABOUT_TXT_THIRD_PARTY_LICENSES = "settings_about_txt_third_party_license";

    /** Constants for Discovery Section*/
    public static final String SETTINGS_NAME_YOUR_SPARK_NEXT = "settings_name_your_spark_next";
    /**
     * Keys for the step buttons of the discovery flow, grouped with the export language entry.
     */
    public static final String SETTINGS_ADJUST_SPARK_POSITION_FINISH = "settings_adjust_spark_position_finish";
    public static final String SETTINGS_TURN_ON_SPARK_NEXT = "settings_turn_on_spark_next";
    public static final String SETTINGS_EXPORT_LANGUAGE = "settings_export_language";

    /** Terms layout strings */
    public static final String TERMS_AND_CONDITIONS_ACTION_AGREE = "terms_and_conditions_action_agree";
    public static final String TERMS_AND_CONDITIONS_ACTION_CANCEL = "terms_and_conditions_action_cancel";

    /** Onboarding layout strings */
    public static final String ON_BOARDING_SETUP_DEVICE = "ob_setup_spark";
    /**
     * Some values use the ob_ prefix and others on_boarding_, so a value cannot be derived from
     * its constant name.
     */
    public static final String ON_BOARDING_BUTTON_NEXT_DEVICE_NAMING = "on_boarding_button_next_discovery_naming";
    public static final String ON_BOARDING_BUTTON_NEXT_DEVICE_ORIENTATION = "on_boarding_button_next_discovery_orientation";
    public static final String ON_BOARDING_BUTTON_NEXT_DEVICE_ENABLED = "ob_button_next_discovery_enabled";
    public static final String ON_BOARDING_BUTTON_LOGIN = "on_boarding_button_login";
    public static final String ON_BOARDING_BUTTON_GO_TO_LAST_STEP = "ob_button_go_to_last_step";
    public static final String ON_BOARDING_BUTTON_USE_OFFLINE = "on_boarding_button_use_offline";
    public static final String ON_BOARDING_BUTTON_START_OVER = "ob_button_start_over";
    public static final String ON_BOARDING_BUTTON_GO_TO_LIBRARY = "ob_button_go_to_library";
    public static final String ON_BOARDING_IMAGE_EASTER_EGG = "ob_image_easter_egg";

    /** Export Constants */
    public static final String EXPORT_APPLICATION_NAME = "Bamboo Spark";
    /**
     * The export name and version are fixed strings here, not values read at run time.
     */
    public static final String EXPORT_APPLICATION_VERSION = "2.0";
    /**
     * Each extension includes its leading dot, so it can be appended directly to a base file name.
     */
    public static final String EXPORT_WILL_FILE_EXTENSION = ".will";
    public static final String EXPORT_SVG_FILE_EXTENSION = ".svg";
    public static final String EXPORT_IMAGE_JPEG_EXTENSION = ".jpeg";
    public static final String EXPORT_IMAGE_PNG_EXTENSION = ".png";
    /**
     * Package-private, as is BITMAP_COMPRESS_QUALITY, so only classes in this package can read it;
     * the value begins with a slash.
     */
    static final String EXPORT_DIR = "/share";
    /**
     * Export page sizes as height and width pairs. A4 is 3508 by 2551, and A5 takes the A4 width,
     * 2551, as its height, with a width of 1748, since an A5 sheet is half an A4 sheet.
     */
    public static final int EXPORT_FILE_HEIGHT_A4 = 3508;
    public static final int EXPORT_FILE_WIDTH_A4 = 2551;
    public static final int EXPORT_FILE_HEIGHT_A5 = 2551;
    public static final int EXPORT_FILE_WIDTH_A5 = 1748;

    /** Mock Constants */
    public static final int MOCK_CREATE_NOTES = 102;

    /** Bitmap compression quality*/
    static final int BITMAP_COMPRESS_QUALITY  = 100;

    /** Market URL*/
    public static final String MARKET_URI = "market://details?id=com.renreria.mate";

    /** Other apps buttons*/
    public static final String SETTINGS_OTHER_APPS = "settings_other_apps";
    /**
     * Keys for the other-apps entry and its button, plus the identifiers of two toolbar variants.
     */
    public static final String SETTINGS_OTHER_APPS_BUTTON = "settings_other_apps_button";
    public static final String SETTINGS_TOOLBAR_MAIN = "settings_toolbar_main";
    public static final String SETTINGS_TOOLBAR_PAIR_NEW_DEVICE = "settings_toolbar_pair_new_device";
}
