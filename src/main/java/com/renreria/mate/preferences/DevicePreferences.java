/*
 * Persists the paired pen device's identity, size, battery, sync and ink-tool settings in one
 * private SharedPreferences file, reached through a lazily created single instance. Each setter
 * writes its key with apply(), so the write to disk is asynchronous, but later reads on the same
 * instance already see the new value. Reading the device type moves a value stored under an older
 * enum key into the newer InkDeviceType key on first access. setDeviceType also derives the
 * live-mode flag that isLegacyDevice reads back. forgetPairedDevice clears the per-device keys and
 * keeps the tool, color, orientation and background-sync settings.
 */
package com.renreria.mate.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.preferences.inkdevice.DeviceTypeUtilKt;
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType;
import com.renreria.mate.preferences.inktools.ToolType;
import com.renreria.smartpad.enums.DeviceType;

public class DevicePreferences implements IPreference {

    /**
     * Created by the first getInstance call and kept afterwards, so the Context passed on that
     * first call decides which file is used.
     */
    private static DevicePreferences instance;

    private static final String DEVICE_PREF_NAME = ".pref.device";
    static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_DEVICE_ADDRESS = "deviceAddress";
    private static final String KEY_DEVICE_CREATION_DATE = "deviceCreationDate";
    static final String KEY_DEVICE_TYPE = "deviceType";
    static final String KEY_SYNC_INK_COLOR = "syncInkColor";
    private static final String KEY_LAST_SELECTED_INK_COLOR_INDEX = "toolInkColorIndex";
    private static final String KEY_TOOL_COLOR = "toolColor";
    private static final String KEY_LAST_SELECTED_COLOR_INDEX = "toolColorIndex";
    private static final String KEY_TOOL_LAST_SELECTED = "toolLastSelected";
    private static final String KEY_DEVICE_LAST_CONNECTED_TIME = "deviceLastConnectedTime";
    private static final String KEY_PREF_EMPTY = "prefFileEmpty";
    private static final String KEY_DEVICE_ORIENTATION = "deviceOrientation";
    private static final String KEY_DEVICE_TYPE_CDL = "deviceTypeCdl";
    private static final String KEY_DEVICE_POINT_RATIO = "devicePointRatio";
    private static final String KEY_DEVICE_WIDTH_DP = "deviceWidthDP";
    static final String KEY_DEVICE_WIDTH = "deviceWidth";
    private static final String KEY_DEVICE_HEIGHT_DP = "deviceHeightDP";
    static final String KEY_DEVICE_HEIGHT = "deviceHeight";

    public static final String KEY_DEVICE_LAST_BATTERY_LEVEL = "deviceLastBatteryStatus";
    public static final String KEY_DEVICE_LAST_SYNC_TIME = "deviceLastSyncTime";
    private static final String KEY_CHANGE_DEVICE_NAME = "changeDeviceName";
    private static final String KEY_DEVICE_BATTERY_STATE = "deviceBatteryState";
    static final String KEY_DEVICE_FIRMWARE_VERSION = "deviceFirmwareVersion";
    static final String KEY_DEVICE_BACKGROUND_SYNC_ENABLED = "deviceBackgroundSyncEnabled";
    private static final String KEY_SUPPORT_LIVE_MODE = "supportLiveMode";

    private SharedPreferences devicePreferences;

    /**
     * Once the instance exists, the context argument is ignored.
     */
    protected static DevicePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new DevicePreferences(context);
        }
        return instance;
    }

    private DevicePreferences(Context context) {
        // The file name is the app's package name followed by ".pref.device", opened in
        // MODE_PRIVATE.
        devicePreferences = context.getSharedPreferences(context.getPackageName() + DEVICE_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes four separate edits, one per field; the device type write also sets the live-mode flag
     * in the same step.
     */
    public void setInkDeviceInfo(InkDeviceInfo inkDeviceInfo) {
        setDeviceName(inkDeviceInfo.getName());
        setDeviceAddress(inkDeviceInfo.getAddress());
        setDeviceType(inkDeviceInfo.getDeviceType());
        setDeviceCreationDate(inkDeviceInfo.getCreationTime());
    }

    /**
     * A stored address is the marker of a paired device, so with no address this returns null even
     * if other fields remain. A missing creation date becomes the current time, and the type read
     * may run the legacy migration.
     */
    public InkDeviceInfo getInkDeviceInfo() {
        if (getDeviceAddress() != null) {
            return new InkDeviceInfo(getDeviceName(), getDeviceAddress(), getDeviceType(), getDeviceCreationDate());
        }
        return null;
    }

    void setDeviceAddress(String address) {
        devicePreferences.edit().putString(KEY_DEVICE_ADDRESS, address).apply();
    }

    public String getDeviceAddress() {
        return devicePreferences.getString(KEY_DEVICE_ADDRESS, null);
    }

    public void setDeviceName(String name) {
        devicePreferences.edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    public String getDeviceName() {
        return devicePreferences.getString(KEY_DEVICE_NAME, null);
    }

    private long getDeviceCreationDate() {
        // With no stored value the default is the time of the call, so repeated reads of an empty
        // key give different values.
        return devicePreferences.getLong(KEY_DEVICE_CREATION_DATE, System.currentTimeMillis());
    }

    private void setDeviceCreationDate(long creationDate) {
        devicePreferences.edit().putLong(KEY_DEVICE_CREATION_DATE, creationDate).apply();
    }

    public void setDeviceNameChanged(boolean val) {
        devicePreferences.edit().putBoolean(KEY_CHANGE_DEVICE_NAME, val).apply();
    }

    public boolean isDeviceNameChanged() {
        return devicePreferences.getBoolean(KEY_CHANGE_DEVICE_NAME, false);
    }

    public void setDeviceLastBatteryLevel(int deviceLastBatteryLevel) {
        devicePreferences.edit().putInt(KEY_DEVICE_LAST_BATTERY_LEVEL, deviceLastBatteryLevel).apply();
    }

    public int getDeviceLastBatteryLevel() {
        // -1 means no level has been recorded yet.
        return devicePreferences.getInt(KEY_DEVICE_LAST_BATTERY_LEVEL, -1);
    }

    public void setDeviceBatteryState(boolean val) {
        devicePreferences.edit().putBoolean(KEY_DEVICE_BATTERY_STATE, val).apply();
    }

    public boolean getDeviceBatteryState() {
        return devicePreferences.getBoolean(KEY_DEVICE_BATTERY_STATE, false);
    }

    public void setDeviceLastSyncTime(long deviceLastSyncTime) {
        devicePreferences.edit().putLong(KEY_DEVICE_LAST_SYNC_TIME, deviceLastSyncTime).apply();
    }

    public long getDeviceLastSyncTime() {
        // -1 means no sync time has been recorded yet.
        return devicePreferences.getLong(KEY_DEVICE_LAST_SYNC_TIME, -1);
    }

    public void setDeviceFirmwareVersion(String firmwareVersion) {
        devicePreferences.edit().putString(KEY_DEVICE_FIRMWARE_VERSION, firmwareVersion).apply();
    }

    public String getDeviceFirmwareVersion() {
        return devicePreferences.getString(KEY_DEVICE_FIRMWARE_VERSION, null);
    }

    /**
     * Uses the same address test as getInkDeviceInfo, so both agree on whether a device is paired.
     */
    public boolean hasPairedDevice() {
        return getDeviceAddress() != null;
    }

    public void forgetPairedDevice() {
        // Keys not listed here survive: the device type, both DP sizes, point ratio, battery
        // state, orientation, background sync and all tool and color settings.
        String arr[] = new String[]{KEY_DEVICE_ADDRESS, KEY_DEVICE_FIRMWARE_VERSION, KEY_DEVICE_LAST_BATTERY_LEVEL, KEY_DEVICE_LAST_SYNC_TIME, KEY_DEVICE_LAST_CONNECTED_TIME, KEY_DEVICE_NAME, KEY_DEVICE_WIDTH, KEY_DEVICE_HEIGHT, KEY_SUPPORT_LIVE_MODE, KEY_DEVICE_CREATION_DATE, KEY_CHANGE_DEVICE_NAME};

        SharedPreferences.Editor editor = devicePreferences.edit();

        for (String str : arr) {
            editor.remove(str);
        }
        // All removals go into one editor, so they are applied together.
        editor.apply();
    }

    public void setDeviceBackgroundSyncEnabled(boolean enabled) {
        devicePreferences.edit().putBoolean(KEY_DEVICE_BACKGROUND_SYNC_ENABLED, enabled).apply();
    }

    public boolean getDeviceBackgroundSyncEnabled() {
        // Defaults to true when never set.
        return devicePreferences.getBoolean(KEY_DEVICE_BACKGROUND_SYNC_ENABLED, true);
    }

    /**
     * Writes false, meaning the file is no longer empty; isPrefFileEmpty reports true only until
     * this has been called once.
     */
    void setPrefFileEmpty() {
        devicePreferences.edit().putBoolean(KEY_PREF_EMPTY, false).apply();
    }

    boolean isPrefFileEmpty() {
        return devicePreferences.getBoolean(KEY_PREF_EMPTY, true);
    }

    public void setPreferredOrientation(int orientation) {
        devicePreferences.edit().putInt(KEY_DEVICE_ORIENTATION, orientation).apply();
    }

    public int getPreferredOrientation() {
        // Defaults to SparkOrientation.PORTRAIT (0) when nothing is stored.
        return devicePreferences.getInt(KEY_DEVICE_ORIENTATION, SparkOrientation.PORTRAIT);
    }

    public void setWidth(int width) {
        devicePreferences.edit().putInt(KEY_DEVICE_WIDTH, width).apply();
    }

    public void setWidthDP(int width) {
        devicePreferences.edit().putInt(KEY_DEVICE_WIDTH_DP, width).apply();
    }

    public int getWidthDP() {
        // When no DP width is stored but a raw width is, the DP value is derived as width / 25
        // with integer division and saved. For example, a width of 5400 gives 216. A width below
        // 25 gives 0, so the value stays 0 and is recomputed on each call.
        int value = devicePreferences.getInt(KEY_DEVICE_WIDTH_DP, 0);
        if(value == 0 && getWidth() != 0) {
            value = getWidth() / 25;
            setWidthDP(value);
        }
        return value;
    }

    /**
     * 0 means no width is stored; getWidthDP relies on this to skip the derivation.
     */
    public int getWidth() {
        return devicePreferences.getInt(KEY_DEVICE_WIDTH, 0);
    }

    public void setHeightDP(int height) {
        devicePreferences.edit().putInt(KEY_DEVICE_HEIGHT_DP, height).apply();
    }

    public void setHeight(int height) {
        devicePreferences.edit().putInt(KEY_DEVICE_HEIGHT, height).apply();
    }

    public int getHeightDP() {
        int value = devicePreferences.getInt(KEY_DEVICE_HEIGHT_DP, 0);
        // Same lazy derivation as getWidthDP. For example, a height of 7500 yields and stores 300.
        if(value == 0 && getHeight() != 0) {
            value = getHeight() / 25;
            setHeightDP(value);
        }
        return value;
    }

    public int getHeight() {
        return devicePreferences.getInt(KEY_DEVICE_HEIGHT, 0);
    }

    public void setDeviceType(InkDeviceType type) {
        // type must not be null, because a switch on null throws NullPointerException. Only the
        // four listed types support live mode; every other type stores false.
        boolean supportsLiveMode = false;
        switch (type) {
            case BAMBOO_SLATE:
            case SKETCHPAD_PRO:
            case INTUOS_PRO:
            case MB_AUGMENTED_PAPER_PLUS:
                supportsLiveMode = true;
                break;
        }
        // The type name and the live-mode flag are written in one edit, so they change together.
        devicePreferences.edit().putString(KEY_DEVICE_TYPE_CDL, type.toString())
                .putBoolean(KEY_SUPPORT_LIVE_MODE, supportsLiveMode).apply();
    }

    public boolean isLegacyDevice() {
        // Returns true when the flag is absent, meaning no type has been saved through
        // setDeviceType.
        return !devicePreferences.getBoolean(KEY_SUPPORT_LIVE_MODE, false);
    }

    /**
     * The new key holds an InkDeviceType constant name. valueOf throws IllegalArgumentException if
     * the stored text is not one. With no new key, the legacy key is tried through the migration.
     */
    public InkDeviceType getDeviceType() {
        InkDeviceType type = null;
        String name = devicePreferences.getString(KEY_DEVICE_TYPE_CDL, null);
        if (null != name) {
            type = InkDeviceType.valueOf(name);
        } else {
            type = migrateTypeBeforeCdl();
        }
        return type;
    }

    /**
     * Reads the type through getDeviceType, so the old key is migrated as well. Returns null when
     * no device type is stored.
     */
    public RenreriaDeviceType getRenreriaDeviceType() {
        InkDeviceType type = getDeviceType();
        return null != type ? getDeviceTypeByName(type.name()) : null;
    }

    /**
     * name must be an InkDeviceType constant name, or valueOf throws. SKETCHPAD_PRO maps to
     * BAMBOO_FOLIO, and any constant without a case keeps the BAMBOO_SPARK default.
     */
    RenreriaDeviceType getDeviceTypeByName(String name) {
        RenreriaDeviceType type = RenreriaDeviceType.BAMBOO_SPARK;
        InkDeviceType deviceType = InkDeviceType.valueOf(name);
        switch (deviceType) {
            case BAMBOO_SLATE:
                type = RenreriaDeviceType.BAMBOO_SLATE;
                break;
            case SKETCHPAD_PRO:
                type = RenreriaDeviceType.BAMBOO_FOLIO;
                break;
            case INTUOS_PRO:
                type = RenreriaDeviceType.INTUOS_PRO;
                break;
            case MB_AUGMENTED_PAPER_PLUS:
                type = RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS;
                break;
            case BAMBOO_SPARK:
                type = RenreriaDeviceType.BAMBOO_SPARK;
                break;
            case MB_AUGMENTED_PAPER:
                type = RenreriaDeviceType.MB_AUGMENTED_PAPER;
                break;
        }
        return type;
    }

    public boolean isViper(){
        // True only when the stored or migrated type is INTUOS_PRO.
        return getDeviceType() == InkDeviceType.INTUOS_PRO;
    }

    /**
     * Converts the legacy DeviceType value into an InkDeviceType and stores it under the new key,
     * so later reads take the direct path. It returns null when there is no legacy value or when
     * the conversion yields null.
     */
    private InkDeviceType migrateTypeBeforeCdl() {
        InkDeviceType ret = null;
        DeviceType oldType = getDeviceTypeBeforeCdl();
        if (null != oldType) {
            ret = DeviceTypeUtilKt.toInkDeviceType(oldType);
            // Writing null removes the legacy key before the new value is saved. If the conversion
            // returned null, no type remains stored, and later reads return null.
            devicePreferences.edit().putString(KEY_DEVICE_TYPE, null).apply();
            if(null != ret) {
                setDeviceType(ret);
            }
        }
        return ret;
    }

    private DeviceType getDeviceTypeBeforeCdl() {
        // The legacy key holds a DeviceType constant name; valueOf throws if the text is not one.
        String name = devicePreferences.getString(KEY_DEVICE_TYPE, null);
        if (null != name) {
            return DeviceType.valueOf(name);
        } else {
            return null;
        }
    }

    public void setDevicePointRatio(int ratio) {
        devicePreferences.edit().putInt(KEY_DEVICE_POINT_RATIO, ratio).apply();
    }

    public int getDevicePointRatio() {
        // -1 means no ratio has been stored.
        return devicePreferences.getInt(KEY_DEVICE_POINT_RATIO, -1);
    }

    public void setSyncInkColor(int color) {
        devicePreferences.edit().putInt(KEY_SYNC_INK_COLOR, color).apply();
    }

    public int getSyncInkColor() {
        // Defaults to Color.BLACK.
        return devicePreferences.getInt(KEY_SYNC_INK_COLOR, Color.BLACK);
    }

    public void setLastSelectedInkColorIndex(int colorIndex) {
        devicePreferences.edit().putInt(KEY_LAST_SELECTED_INK_COLOR_INDEX, colorIndex).apply();
    }

    public int getLastSelectedInkColorIndex() {
        // -1 means no ink color index has been selected yet.
        return devicePreferences.getInt(KEY_LAST_SELECTED_INK_COLOR_INDEX, -1);
    }

    public void setToolColor(int color) {
        devicePreferences.edit().putInt(KEY_TOOL_COLOR, color).apply();
    }

    public int getToolColor() {
        // Defaults to Color.BLACK, the same as the sync ink color.
        return devicePreferences.getInt(KEY_TOOL_COLOR, Color.BLACK);
    }

    public void setLastSelectedColorIndex(int colorIndex) {
        devicePreferences.edit().putInt(KEY_LAST_SELECTED_COLOR_INDEX, colorIndex).apply();
    }

    public int getLastSelectedColorIndex() {
        // Defaults to index 8 when nothing is stored.
        return devicePreferences.getInt(KEY_LAST_SELECTED_COLOR_INDEX, 8);
    }

    public void setLastSelectedTool(ToolType toolType) {
        // Stored by name, so renaming a ToolType constant makes the saved value unreadable.
        devicePreferences.edit().putString(KEY_TOOL_LAST_SELECTED, toolType.toString()).apply();
    }

    public ToolType getLastSelectedTool() {
        // Defaults to ROLLER_BALL. A stored name that is not a ToolType constant makes valueOf
        // throw.
        return ToolType.valueOf(devicePreferences.getString(KEY_TOOL_LAST_SELECTED, ToolType.ROLLER_BALL.toString()));
    }

    public Long getDeviceLastConnectedTime() {
        // The primitive from getLong is boxed, so the result is never null; 0 means never
        // connected.
        return devicePreferences.getLong(KEY_DEVICE_LAST_CONNECTED_TIME, 0L);
    }

    public void setDeviceLastConnectedTime(long lastConnectedTime) {
        devicePreferences.edit().putLong(KEY_DEVICE_LAST_CONNECTED_TIME, lastConnectedTime).apply();
    }

    /**
     * The charging state and the level are saved in two separate edits, so a listener can see one
     * change before the other.
     */
    public void updateBatteryInfo(int batteryLevel, boolean chargingState) {
        setDeviceBatteryState(chargingState);
        setDeviceLastBatteryLevel(batteryLevel);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds registered listeners only weakly, so callers must keep their own
        // reference for callbacks to continue.
        devicePreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        devicePreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Values 0 to 3 are stored as plain ints through setPreferredOrientation.
     */
    public interface SparkOrientation {
        int PORTRAIT = 0;
        int LANDSCAPE = 1;
        int REVERSE_PORTRAIT = 2;
        int REVERSE_LANDSCAPE = 3;
    }

}
