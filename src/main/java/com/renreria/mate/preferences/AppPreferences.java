/*
 * Keeps the app's persisted flags, counters and small strings in one private SharedPreferences
 * file, with typed getters and setters over fixed string keys. Each getter supplies its own
 * default, so an unset key reads as that default rather than failing. Promo and tip visibility
 * comes from countdown counters, where the starting count is read from an integer resource and the
 * stored value falls by one on each query. The export file name comes from a stored counter that
 * wraps, and the storage user id is stored under a key built from the caller's user id.
 */
package com.renreria.mate.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.renreria.mate.uicommon.utils.ThumbSize;
import com.renreria.preferences.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppPreferences {

    public static final int SPLIT_HINT_NONE = 0;
    public static final int SPLIT_HINT_FIRST = 1;
    public static final int SPLIT_HINT_SECOND = 2;
    public static final int SPLIT_HINT_THIRD = 3;
    public static final int SPLIT_HINT_FOURTH = 4;

    /**
     * Source-retention marker for ints meant to be one of the SPLIT_HINT_ constants; it is not
     * kept in class files and checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SplitHints {}

	/**
	 * Suffix for the preferences file name; the constructor prepends the package name.
	 */
	private static final String APP_PREF_NAME = ".pref";

	private static final String KEY_FIRST_TIME_LIVE_MODE = "firstTimeLiveMode";
	private static final String KEY_ONBOARDING_COMPLETED = "onBoardingPassed";
	private static final String KEY_EULA_IS_ACCEPTED = "eulaIsAccepted";
    private static final String KEY_TRACK_FIRST_STROKE = "trackFirstStroke";
    private static final String KEY_LIBRARY_THUMB_SIZE = "thumbSize";
    private static final String KEY_PREVIEW_HINT_SHOWN = "previewHintShown";
	private static final String KEY_APPLICATION_ID = "applicationID";
	private static final String KEY_ADD_TEMPLATE_FTE = "addTemplateFte";
	private static final String KEY_DEFAULT_TEMPLATE = "defaultTemplate";
	private static final String KEY_PENDING_BACKGROUND_NOTE_UPDATES = "hasTransferredNotesInBackground";

	private static final String KEY_COUNTED_EVENT_LED_TIPS = "ledTipsCounter";
	private static final String KEY_COUNTED_EVENT_ACCESSORIES_PROMO = "accessoriesPromoCounter";
	private static final String KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO = "bambooPaperPromoCounter";
	private static final String KEY_COUNTED_EVENT_APP_SURVEY = "appSurveyCounter";
	private static final String KEY_SHOW_MANUAL_PAIR_DIALOG = "showManualPairDialog";
	private static final String KEY_WHATS_NEW_VERSION = "whatsNewVersion";
    static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_EXPORT_FILE_NAME_COUNTER = "exportFileNameCounter";
    private static final String KEY_LOCAL_MIGRATION_NEEDED = "localMigrationNeeded";
	private static final String KEY_USE_GOOGLE_ANALYTICS = "useGoogleAnalytics";
    private static final String KEY_BRAVETEC_MIGRATION_COMPLETED = "bravetecMigrationCompleted";
	private static final String KEY_NIMBUS_MIGRATION_COMPLETED = "nimbusMigrationCompleted";
	private static final String KEY_STORAGE_USER_ID_PREFIX = "storageUserId";
	private static final String KEY_UPDATE_GOOGLE_ANALYTICS = "updateGoogleAnalytics";
	private static final String KEY_SPLIT_HINT_SHOWN = "splitHintShown";
	private static final String SHOW_WHATS_NEW_3_8_7 = "showWhatsNew 3.8.7";
	private static final String SHOW_WHATS_NEW_3_8_0 = "showWhatsNew 3.8.0";
	private static final String KEY_MIN_VERSION = "\u0430ppMinVersion";

	/**
	 * Ties each countdown event to the preference key that holds its remaining count.
	 */
	private enum CountedEventType {
		LED_TIPS(KEY_COUNTED_EVENT_LED_TIPS),
		ACCESSORIES_PROMO(KEY_COUNTED_EVENT_ACCESSORIES_PROMO),
		BAMBOO_PAPER_PROMO(KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO),
		APP_SURVEY(KEY_COUNTED_EVENT_APP_SURVEY);

		final String key;

		CountedEventType(String key) {
			this.key = key;
		}
	}

	private final Context context;
	private SharedPreferences appPreferences;
	private static AppPreferences instance;

    /**
     * Lazily creates the single instance and returns it on later calls; the Context from the first
     * call is kept and later contexts are ignored.
     */
    protected static AppPreferences getInstance(Context context) {
		if (instance == null){
            instance = new AppPreferences(context);
		}
        return instance;
    }

    private AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app's uid.
        appPreferences = context.getSharedPreferences(context.getPackageName() + APP_PREF_NAME, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    /**
     * Add Template First Time Experience
     */
    public void setAddTemplateFte(boolean displayed) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        appPreferences.edit().putBoolean(KEY_ADD_TEMPLATE_FTE, displayed).apply();
    }

    public boolean isAddTemplateFte() {
        // Defaults to true, so the first-time experience counts as pending until it is set to
        // false.
        return appPreferences.getBoolean(KEY_ADD_TEMPLATE_FTE, true);
    }

    public void setDefaultTemplate(String template) {
        appPreferences.edit().putString(KEY_DEFAULT_TEMPLATE, template).apply();
    }

    public String getDefaultTemplate() {
        return appPreferences.getString(KEY_DEFAULT_TEMPLATE, null);
    }

    public void setOnBoardingCompleted(boolean displayed) {
        appPreferences.edit().putBoolean(KEY_ONBOARDING_COMPLETED, displayed).apply();
    }

    public boolean isOnBoardingCompleted() {
        return appPreferences.getBoolean(KEY_ONBOARDING_COMPLETED, false);
    }

    public void setOnEulaAccepted(boolean isEulaAccepted) {
        appPreferences.edit().putBoolean(KEY_EULA_IS_ACCEPTED, isEulaAccepted).apply();
    }

    public boolean isEulaAccepted() {
        return appPreferences.getBoolean(KEY_EULA_IS_ACCEPTED, false);
    }

    public void setTrackFirstStroke(boolean tracking) {
        appPreferences.edit().putBoolean(KEY_TRACK_FIRST_STROKE, tracking).apply();
    }

    public boolean isTrackFirstStroke() {
        return appPreferences.getBoolean(KEY_TRACK_FIRST_STROKE, true);
    }

    public void setLibraryThumbnailSize(ThumbSize thumbSize) {
        appPreferences.edit().putInt(KEY_LIBRARY_THUMB_SIZE, thumbSize.getValue()).apply();
    }

    /**
     * Any stored value other than SMALL's, including an unset key, maps to BIG.
     */
    public ThumbSize getLibraryThumbnailSize() {
        int defaultValue = ThumbSize.BIG.getValue();
        int thumbSizeValue = appPreferences.getInt(KEY_LIBRARY_THUMB_SIZE, defaultValue);
        if (thumbSizeValue == ThumbSize.SMALL.getValue()) {
            return ThumbSize.SMALL;
        }
        return ThumbSize.BIG;
    }

	public void setApplicationId(String applicationId) {
		appPreferences.edit().putString(KEY_APPLICATION_ID, applicationId).apply();
	}

	public String getApplicationId() {
		return appPreferences.getString(KEY_APPLICATION_ID, null);
	}

	/**
	 * SharedPreferences treats a null string as removing the key, so getApplicationId returns null
	 * again afterwards.
	 */
	public void clearApplicationId() {
		setApplicationId(null);
	}

	/**
	 * Each call to a shouldDisplay method runs getEventCount, which lowers the stored count, so
	 * calling it more often brings the display sooner.
	 */
	public boolean shouldDisplayLedTips() {
		return getEventCount(CountedEventType.LED_TIPS) == 0;
	}

	public void setLedTipsDisplayed() {
		setEventCountReached(CountedEventType.LED_TIPS);
	}

	public boolean shouldDisplayAccessoriesPromo() {
		return getEventCount(CountedEventType.ACCESSORIES_PROMO) == 0;
	}

	public void setAccessoriesPromoDisplayed() {
		setEventCountReached(CountedEventType.ACCESSORIES_PROMO);
	}

	public boolean shouldDisplayBambooPaperPromo() {
		return getEventCount(CountedEventType.BAMBOO_PAPER_PROMO) == 0;
	}

	public void setBambooPaperPromoDisplayed() {
		setEventCountReached(CountedEventType.BAMBOO_PAPER_PROMO);
	}

	public boolean shouldDisplayAppSurvey() {
		return getEventCount(CountedEventType.APP_SURVEY) == 0;
	}

	public void setAppSurveyDisplayed() {
		setEventCountReached(CountedEventType.APP_SURVEY);
	}

	/**
	 * The resource gives the starting count used while the key is unset; each call then lowers the
	 * stored value by one while it is above zero and returns the new value. With a resource value
	 * of 3, calls return 2, 1, 0, then 0 again, so shouldDisplay becomes true on the third query
	 * and stays true. A stored -1 is never lowered, so it keeps the result negative.
	 */
	private int getEventCount(CountedEventType eventType) {
		int eventCountResource;
		switch (eventType) {
			case LED_TIPS:
				eventCountResource = R.integer.led_tips_counter;
				break;
			case ACCESSORIES_PROMO:
				eventCountResource = R.integer.accessories_promo_counter;
				break;
			case BAMBOO_PAPER_PROMO:
				eventCountResource = R.integer.bamboo_paper_promo_counter;
				break;
			case APP_SURVEY:
				eventCountResource = R.integer.user_survey_dialog_count;
				break;
			default:
				eventCountResource = 0;
				break;
		}
		int totalEventCount = context.getResources().getInteger(eventCountResource);
		// The resource total applies only until the first write; changing the resource later does
		// not reset counts already stored.
		int remainingCount = appPreferences.getInt(eventType.key, totalEventCount);

		// Count down on each query; the decremented value is returned
		if (remainingCount > 0) {
			remainingCount--;
			appPreferences.edit().putInt(eventType.key, remainingCount).apply();
		}

		return remainingCount;
	}

	/**
	 * Stores -1, which getEventCount never lowers, so the matching shouldDisplay method returns
	 * false from then on.
	 */
	private void setEventCountReached(CountedEventType eventType) {
		appPreferences.edit().putInt(eventType.key, -1).apply();
	}

	public boolean showManualSyncDialog() {
		return appPreferences.getBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, true);
	}

	public void setManualSyncDialogShow(boolean show) {
		appPreferences.edit().putBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, show).apply();
	}

	public void setPendingBackgroundNoteUpdates(boolean hasTransferredInBackground) {
		appPreferences.edit().putBoolean(KEY_PENDING_BACKGROUND_NOTE_UPDATES, hasTransferredInBackground).apply();
	}

	public void setKeySplitHintShown(@SplitHints int hintId) {
		appPreferences.edit().putInt(KEY_SPLIT_HINT_SHOWN, hintId).apply();
	}

    /**
     * 0 is SPLIT_HINT_NONE, so an unset key means no hint has been shown.
     */
    public @SplitHints int getSplitHintShown() {
        return appPreferences.getInt(KEY_SPLIT_HINT_SHOWN, 0);
    }

    public void setPreviewHintShown(@SplitHints int hintId) {
        appPreferences.edit().putInt(KEY_PREVIEW_HINT_SHOWN, hintId).apply();
    }

    public @SplitHints int getPreviewHintShown() {
        return appPreferences.getInt(KEY_PREVIEW_HINT_SHOWN, 0);
    }

	/**
	 * Shows the screen only when a version is already stored and PreferenceUtils.compareVersions
	 * gives a positive result for the resource version against it. With nothing stored, for
	 * example after a fresh install, this returns false until setWhatsNewDisplayed has run once.
	 */
	public boolean shouldDisplayWhatsNew() {
		String latestVersion = context.getResources().getString(R.string.whats_new_version);
		String displayedVersion = appPreferences.getString(KEY_WHATS_NEW_VERSION, null);

		if (displayedVersion != null && PreferenceUtils.compareVersions(latestVersion, displayedVersion) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Stores the installed app's versionName, not the resource version that shouldDisplayWhatsNew
	 * compares against. If the package lookup fails, nothing is stored and the previous value
	 * stays.
	 */
	public void setWhatsNewDisplayed() {
		String appVersion;
		PackageManager packageManager = context.getPackageManager();
		try {
			appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			appPreferences.edit().putString(KEY_WHATS_NEW_VERSION, appVersion).apply();
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
	}

	/**
	 * The stored counter is raised by one and wraps to 0 once it would reach 10000, so ids run 1
	 * to 9999, then 0, then 1 again. For example, a stored 4 gives id 5, and a stored 9999 gives
	 * 0. The new value is stored before the name is built, so each call gives the next id.
	 */
	public String getExportFileName() {
		int fileNameID;
		if (appPreferences.contains(KEY_EXPORT_FILE_NAME_COUNTER)) {
			fileNameID = appPreferences.getInt(KEY_EXPORT_FILE_NAME_COUNTER, 0);
		} else {
			fileNameID = 0;
			setExportFileNameID(0);
		}

		fileNameID = ++fileNameID < 10000 ? fileNameID : 0;
		setExportFileNameID(fileNameID);

		return "WCM" + PreferenceUtils.getExportId(fileNameID);
	}

	private void setExportFileNameID(int fileNameID) {
		appPreferences.edit().putInt(KEY_EXPORT_FILE_NAME_COUNTER, fileNameID).apply();
	}

    public void setLocalMigrationNeeded(boolean isMigrationNeeded) {
		appPreferences.edit().putBoolean(KEY_LOCAL_MIGRATION_NEEDED, isMigrationNeeded).apply();
	}

	public boolean isLocalMigrationNeeded() {
		return appPreferences.getBoolean(KEY_LOCAL_MIGRATION_NEEDED, false);
	}

	/**
	 * Defaults to true, so the promo shows until setShowWhatsNewPromo stores false; there is no
	 * method to turn it back on.
	 */
	public boolean shouldDisplayWhatsNewPromo() {
		return appPreferences.getBoolean(SHOW_WHATS_NEW_3_8_7, true);
	}

	public void setShowWhatsNewPromo() {
		appPreferences.edit().putBoolean(SHOW_WHATS_NEW_3_8_7, false).apply();
	}

	/**
	 * Same one-way pattern as shouldDisplayWhatsNewPromo, under its own key.
	 */
	public boolean shouldDisplayWhatsNewSemantic() {
		return appPreferences.getBoolean(SHOW_WHATS_NEW_3_8_0, true);
	}

	public void setShowWhatsNewSemantic() {
		appPreferences.edit().putBoolean(SHOW_WHATS_NEW_3_8_0, false).apply();
	}

	public void setGoogleAnalyticsEnabled(boolean isGoogleAnalyticsEnabled) {
		appPreferences.edit().putBoolean(KEY_USE_GOOGLE_ANALYTICS, isGoogleAnalyticsEnabled).apply();
	}

	public boolean isGoogleAnalyticsEnabled() {
		// Defaults to true, so analytics counts as enabled until it is explicitly turned off.
		return appPreferences.getBoolean(KEY_USE_GOOGLE_ANALYTICS, true);
	}

	public void setBravetecContentMigrationCompleted(boolean isBravetecMigrationCompleted) {
		appPreferences.edit().putBoolean(KEY_BRAVETEC_MIGRATION_COMPLETED, isBravetecMigrationCompleted).apply();
	}

	public boolean isBravetecContentMigrationCompleted() {
		return appPreferences.getBoolean(KEY_BRAVETEC_MIGRATION_COMPLETED, false);
	}

	public void setNimbusMigrationCompleted(boolean isNimbusMigrationCompleted) {
		appPreferences.edit().putBoolean(KEY_NIMBUS_MIGRATION_COMPLETED, isNimbusMigrationCompleted).apply();
	}

	public boolean isNimbusMigrationCompleted() {
		return appPreferences.getBoolean(KEY_NIMBUS_MIGRATION_COMPLETED, false);
	}

	public void setGoogleAnalyticsUpdated(boolean isUpdated) {
		appPreferences.edit().putBoolean(KEY_UPDATE_GOOGLE_ANALYTICS, isUpdated).apply();
	}

	public boolean isGoogleAnalyticsUpdated() {
		return appPreferences.getBoolean(KEY_UPDATE_GOOGLE_ANALYTICS, false);
	}

	public void setAppMinVersion(String minVersion) {
		appPreferences.edit().putString(KEY_MIN_VERSION, minVersion).apply();
	}

	public String getAppMinVersion() {
		return appPreferences.getString(KEY_MIN_VERSION, null);
	}

	/**
	 * The value is stored under a key built per caller id, so each user id keeps its own separate
	 * entry.
	 */
	public void setStorageUserId(String nimbusUserId, String storageUserId) {
		appPreferences.edit().putString(getStorageUserIdKey(nimbusUserId), storageUserId).apply();
	}

	public String getStorageUserId(String nimbusUserId) {
		return appPreferences.getString(getStorageUserIdKey(nimbusUserId), null);
	}

	/**
	 * Builds the key as prefix, underscore, id; for example "abc" becomes "storageUserId_abc", and
	 * a null id becomes "storageUserId_null" through string concatenation.
	 */
	private String getStorageUserIdKey(String nimbusUserId) {
		return KEY_STORAGE_USER_ID_PREFIX + "_" + nimbusUserId;
	}
}
