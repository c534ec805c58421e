/*
 * Stores sync-account settings in one private SharedPreferences file, named from the package name
 * plus a fixed suffix, behind a lazily created shared instance. Each setter opens its own editor
 * and calls apply(), so the change is visible in memory at once and written to disk later. Getters
 * supply fixed defaults, so an unset key reads as sync enabled, language en_US or index 0. Some
 * keys are per user: the user id is prefixed to a fixed suffix. The empty-file flag lets
 * PreferenceUtils copy older app values into this file once, when Preferences hands the instance
 * out.
 */
package com.renreria.mate.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.renreria.cdl.enums.InkDeviceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InkSpaceAccountPreferences implements IPreference {

    private static final String INK_SPACE_ACCOUNT_PREF_NAME = ".pref.sync";

    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_2 = "accessToken.v.2.0";
    private static final String KEY_CLOUD_SYNC_ENABLED = "sync.enabled";
    public static final String KEY_DOWNLOADING_EXPORT_LANGUAGE = "isDownloadingExportLanguage";
    private static final String KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR = "sync.enabled.over.cellular";
    private static final String KEY_CLOUD_HWR_LANGUAGE = "hwr.language";
    private static final String KEY_NIMBUS_MIGRATION_PROGRESS = "numbus.migration.progress.value";
    private static final String KEY_LAST_SELECTED_DEVICE_LANGUAGE = "lastSelectedLanguage";
    private static final String DEFAULT_LANGUAGE = "en_US";

    private static final String KEY_INIT_DOWNLOAD = "wcom.cloud.init.download.key";
    private static final String KEY_PREVIEW_GENERATED = "renreria.cloud.init.preview.generation.key";
    private static final String KEY_PREVIEW_GENERATION_INDEX = "renreria.cloud.init.preview.generation.index.key";
    private static final String KEY_USER_NIMBUS_MIGRATION_COMPLETED = "_userNimbusMigrationCompleted";
    private static final String KEY_USER_DIFF_SYNC_DUPLICATES = "_diffSyncDuplicatedMap";
    private static final String KEY_REGISTERED_DEVICES = "registerDevices";
    private static final String KEY_SESSION_EXPIRED = "sessionExpired";
    private static final String KEY_NIMBUS_MIGRATION_PROGRESS_TYPE = "numbus.migration.progress.type";
    private static final String KEY_USER_DIFF_SYNC_ON_MIGRATION_COMPLETED = "_diffSyncOnMigrationCompleted";

    /**
     * Values for the migration progress type key; the setter accepts any int, and an unset key
     * reads as NOT_SET.
     */
    public static final int NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET = 0;
    public static final int NIMBUS_MIGRATION_PROGRESS_TYPE_UPDATE = 1;
    public static final int NIMBUS_MIGRATION_PROGRESS_TYPE_LOGIN = 2;

    static final String KEY_OLD_RECOGNITION_FILES_DELETED = "oldLanguageRecognitionDeleted";
    private static final String KEY_PREF_EMPTY = "prefFileEmpty";
    private static final String COLUMBIA_CREATIVE_TYPE_VALUE = "smartpad.columbia_creative";
    private static final String COLUMBIA_CONSUMER_TYPE_VALUE = "smartpad.columbia";
    private static final String MONT_BLANC_PLUS_TYPE_VALUE = "bravetec.augmented.paper.plus";
    private static final String MONT_BLANC_TYPE_VALUE = "bravetec.augmented.paper";
    private static final String VIPER_TYPE_VALUE = "smartpad.viper";
    private static final String DISCOVERY_TYPE_VALUE = "smartpad.discovery";

    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed object,
     * not a partly initialised one.
     */
    private static volatile InkSpaceAccountPreferences instance;
    private static final Object locker = new Object();

    private SharedPreferences inkSpacePreferences;

    /**
     * Double-checked locking: only the first call creates the instance, and only that call's
     * context is used to open the file. Later calls return the same object whatever context they
     * pass.
     */
    protected static InkSpaceAccountPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new InkSpaceAccountPreferences(context);
                }
            }
        }

        return instance;
    }

    private InkSpaceAccountPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app; the name is the package name followed by the
        // suffix constant.
        inkSpacePreferences = context.getSharedPreferences(context.getPackageName() + INK_SPACE_ACCOUNT_PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasRightCollaboration() {
        return false;
    }

    /**
     * The defaults differ: the old token reads as an empty string when absent, the new one as
     * null, so callers must test each one accordingly.
     */
    public String getOldAccessToken() {
        return inkSpacePreferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public String getAccessToken(){
        return inkSpacePreferences.getString(KEY_ACCESS_TOKEN_2, null);
    }

    public void clearAccessTokens(){
        // Putting a null string is treated by SharedPreferences as removing the key. The two
        // separate edits each notify registered listeners on their own.
        inkSpacePreferences.edit().putString(KEY_ACCESS_TOKEN, null).apply();
        inkSpacePreferences.edit().putString(KEY_ACCESS_TOKEN_2, null).apply();
    }

    public void setCloudSyncEnabled(boolean enabled){
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED, enabled).apply();
    }

    /**
     * Restores five keys with separate edits. Sync enabled, initial download and preview index are
     * set to the same values their getters return when unset.
     */
    public void resetSyncOptions(){
        inkSpacePreferences.edit().putInt(KEY_PREVIEW_GENERATION_INDEX,0).apply();
        inkSpacePreferences.edit().putBoolean(KEY_PREVIEW_GENERATED,false).apply();
        inkSpacePreferences.edit().putBoolean(KEY_INIT_DOWNLOAD,true).apply();
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED,true).apply();
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR,true).apply();
    }

    public boolean getCloudSyncEnabled(){
        return inkSpacePreferences.getBoolean(KEY_CLOUD_SYNC_ENABLED, true);
    }

    public void setCloudHWRLanguage(String language) {
        inkSpacePreferences.edit().putString(KEY_CLOUD_HWR_LANGUAGE, language).apply();
    }

    public String getCloudHWRLanguage() {
        // The stored value is left as it is; only the returned value is mapped, so a stored nb_NO
        // reads back as no_NO.
        String language = inkSpacePreferences.getString(KEY_CLOUD_HWR_LANGUAGE, DEFAULT_LANGUAGE);
        if ("nb_NO".equals(language)) {
            language = "no_NO";
        }
        return language;
    }

    /**
     * Store last selected language on device.
     *
     * @param language language key
     */
    public void setLastSelectedDeviceLanguage(String language) {
        inkSpacePreferences.edit().putString(KEY_LAST_SELECTED_DEVICE_LANGUAGE, language).apply();
    }

    /**
     * Retrieve last selected language on device.
     *
     * @return language key
     */
    public String getLastSelectedDeviceLanguage() {
        return inkSpacePreferences.getString(KEY_LAST_SELECTED_DEVICE_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setIsDownloadingExportLanguage(boolean isDownloadingLanguage) {
        inkSpacePreferences.edit().putBoolean(KEY_DOWNLOADING_EXPORT_LANGUAGE, isDownloadingLanguage).apply();
    }

    public boolean getIsDownloadingExportLanguage() {
        return inkSpacePreferences.getBoolean(KEY_DOWNLOADING_EXPORT_LANGUAGE, false);
    }

    private void setRegisterDevices(Set<String> value) {
        inkSpacePreferences.edit().putStringSet(KEY_REGISTERED_DEVICES, value).apply();
    }

    /**
     * SharedPreferences may hand back its own internal set, which must not be changed; the default
     * is a new empty set when nothing is stored.
     */
    public Set<String> getRegisterDevices() {
        return inkSpacePreferences.getStringSet(KEY_REGISTERED_DEVICES, new HashSet<String>());
    }

    /**
     * Maps the device enum to its stored type string, adds it to a copy and saves the whole set.
     * Adding a type already present leaves the set unchanged. An unhandled enum value throws
     * before anything is written.
     */
    public void addDeviceToRegister(InkDeviceType inkDeviceType) {
        // copy, the set returned by SharedPreferences must not be modified
        Set<String> set = new HashSet<>(getRegisterDevices());
        switch (inkDeviceType) {
            case BAMBOO_SPARK:
                set.add(DISCOVERY_TYPE_VALUE);
                break;
            case BAMBOO_SLATE:
                set.add(COLUMBIA_CONSUMER_TYPE_VALUE);
                break;
            case SKETCHPAD_PRO:
                set.add(COLUMBIA_CREATIVE_TYPE_VALUE);
                break;
            case INTUOS_PRO:
                set.add(VIPER_TYPE_VALUE);
                break;
            case MB_AUGMENTED_PAPER:
                set.add(MONT_BLANC_TYPE_VALUE);
                break;
            case MB_AUGMENTED_PAPER_PLUS:
                set.add(MONT_BLANC_PLUS_TYPE_VALUE);
                break;
            default:
                throw new IllegalArgumentException("Unknown Type");
        }
        setRegisterDevices(set);
    }

    /**
     * Takes the stored type string rather than the enum, so the value must match one returned by
     * getRegisterDevices. Removing a string that is absent still rewrites the same set.
     */
    public void removeDeviceToRegister(String type) {
        Set<String> set = new HashSet<>(getRegisterDevices());
        set.remove(type);
        setRegisterDevices(set);
    }

    public boolean isInitDownload() {
        return inkSpacePreferences.getBoolean(KEY_INIT_DOWNLOAD, true);
    }

    public void setInitDownload(boolean isInitDownload) {
        inkSpacePreferences.edit().putBoolean(KEY_INIT_DOWNLOAD, isInitDownload).apply();
    }

    public void setPreviewGenerated(boolean isPreviewGenerated) {
        inkSpacePreferences.edit().putBoolean(KEY_PREVIEW_GENERATED, isPreviewGenerated).apply();
    }

    public void setPreviewGenerationIndex(int index) {
        inkSpacePreferences.edit().putInt(KEY_PREVIEW_GENERATION_INDEX, index).apply();
    }

    public int getPreviewGenerationIndex() {
        return inkSpacePreferences.getInt(KEY_PREVIEW_GENERATION_INDEX, 0);
    }

    /**
     * Defaults to true, so a newly created file counts as empty until setPrefFileNotEmpty has run.
     * PreferenceUtils.copyAccountPreferences uses this to copy only once.
     */
    boolean isPrefFileEmpty() {
        return inkSpacePreferences.getBoolean(KEY_PREF_EMPTY, true);
    }

    void setPrefFileNotEmpty() {
        inkSpacePreferences.edit().putBoolean(KEY_PREF_EMPTY, false).apply();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        inkSpacePreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        inkSpacePreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    void setOldRecognitionFilesDeleted(boolean areDeleted) {
        inkSpacePreferences.edit().putBoolean(KEY_OLD_RECOGNITION_FILES_DELETED, areDeleted).apply();
    }

    public boolean areOldRecognitionFilesDeleted() {
        return inkSpacePreferences.getBoolean(KEY_OLD_RECOGNITION_FILES_DELETED, false);
    }

    /**
     * Per-user key: for user id 42 the key is "42_userNimbusMigrationCompleted", so each user's
     * flag is independent.
     */
    public boolean isUserNimbusMigrationCompleted(String userId) {
        return inkSpacePreferences.getBoolean(userId + KEY_USER_NIMBUS_MIGRATION_COMPLETED, false);
    }

    public void setUserNimbusMigrationCompleted(String userId) {
        inkSpacePreferences.edit().putBoolean(userId + KEY_USER_NIMBUS_MIGRATION_COMPLETED, true).apply();
    }

    public boolean isUserDiffSyncOnMigrationCompleted(String userId) {
        return inkSpacePreferences.getBoolean(userId + KEY_USER_DIFF_SYNC_ON_MIGRATION_COMPLETED, false);
    }

    public void setUserUserDiffSyncOnMigrationCompleted(String userId) {
        inkSpacePreferences.edit().putBoolean(userId + KEY_USER_DIFF_SYNC_ON_MIGRATION_COMPLETED, true).apply();
    }

    public boolean isSessionExpired() {
        return inkSpacePreferences.getBoolean(KEY_SESSION_EXPIRED, false);
    }

    public void setSessionExpired(boolean isSessionExpired) {
        inkSpacePreferences.edit().putBoolean(KEY_SESSION_EXPIRED, isSessionExpired).apply();
    }

    /**
     * Each stored entry has the form key_value and is split on underscores, taking the first two
     * pieces. For example, "a_b" becomes a→b. Keys and values must therefore contain no
     * underscore, and each entry must contain one. The returned map is newly built, so changing it
     * persists nothing until setUserDiffSyncDuplicates is called.
     */
    public Map<String, String> getUserDiffSyncDuplicates(String userId) {
        Set<String> duplicates = inkSpacePreferences.getStringSet(userId + KEY_USER_DIFF_SYNC_DUPLICATES, null);
        Map<String, String> map = new HashMap<>();
        if (null != duplicates) {
            for (String s : duplicates) {
                String[] items = s.split("_");
                map.put(items[0], items[1]);
            }
        }
        return map;
    }

    /**
     * A null map removes the user's key, while an empty map stores an empty set. Both read back as
     * an empty map.
     */
    public void setUserDiffSyncDuplicates(String userId, Map<String, String> map) {
        Set<String> duplicates = new HashSet<>();
        if (null != map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String item = entry.getKey() + "_" + entry.getValue();
                duplicates.add(item);
            }
            inkSpacePreferences.edit().putStringSet(userId + KEY_USER_DIFF_SYNC_DUPLICATES, duplicates).apply();
        } else {
            inkSpacePreferences.edit().remove(userId + KEY_USER_DIFF_SYNC_DUPLICATES).apply();
        }
    }

    public int getNimbusMigrationProgress() {
        return inkSpacePreferences.getInt(KEY_NIMBUS_MIGRATION_PROGRESS, 0);
    }

    public void setNimbusMigrationProgress(int progress) {
        inkSpacePreferences.edit().putInt(KEY_NIMBUS_MIGRATION_PROGRESS, progress).apply();
    }

    public int getNimbusMigrationProgressType() {
        return inkSpacePreferences.getInt(KEY_NIMBUS_MIGRATION_PROGRESS_TYPE, NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET);
    }

    public void setNimbusMigrationProgressType(int type) {
        inkSpacePreferences.edit().putInt(KEY_NIMBUS_MIGRATION_PROGRESS_TYPE, type).apply();
    }

    public void clearNimbusMigrationProgress() {
        // Both keys are removed in a single edit, so listeners and readers never see one key
        // cleared without the other.
        inkSpacePreferences.edit().remove(KEY_NIMBUS_MIGRATION_PROGRESS_TYPE).remove(KEY_NIMBUS_MIGRATION_PROGRESS).apply();
    }
}
