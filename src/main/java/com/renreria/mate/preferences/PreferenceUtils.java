/*
 * Helpers for the preferences package: zero-padded export ids, dotted version comparison, and
 * copying values from the app's general preference file into the device and account files. The
 * device and account copies run only while the target reports its file as empty. Preferences calls
 * the copy helpers each time it hands out an instance, so they must stay cheap and repeatable. The
 * deprecated constants name older keys and values read during the copy.
 */
package com.renreria.mate.preferences;

import android.graphics.Color;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType;

class PreferenceUtils {

    @Deprecated
    private static final String KEY_AGREEMENT_AGREED = "agreementAgreed";
    @Deprecated
    private static final String DEFAULT_HW_LANGUAGE = "en_US";
    @Deprecated
    private static final String BRAVETEC_EXPORT_TO_TEXT_LANGUAGE = "exportLanguage";
    @Deprecated
    private static final String DEVICE_TYPE_COLUMBIA = "columbia";
    @Deprecated
    private static final String DEVICE_TYPE_DISCOVERY = "discovery";

    /**
     * Pads to four digits: 7 gives "0007", 42 gives "0042" and 999 gives "0999". Any id of 10000
     * or more gives "0001".
     */
    static String getExportId(int id) {
        String s;
        if (id < 10) {
            s = "000" + id;
        } else if (id < 100) {
            s = "00" + id;
        } else if (id < 1000) {
            s = "0" + id;
        } else if (id < 10000) {
            s = "" + id;
        } else {
            s = "0001";
        }
        return s;
    }

    /**
     * Compares two version string. Examples:
     * 1.2.3 is before 2.0.0
     * 1.2.3 is before 1.2.23
     *
     * @param first  First version.
     * @param second Second version.
     * @return = 0 if equal, < 0 if first is before second, > 0 if second is before first.
     */
    static int compareVersions(String first, String second) {
        // Anything from the first dash onward is dropped, so "2.0.1-beta" compares as "2.0.1".
        first = stripSuffix(first);
        second = stripSuffix(second);

        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");

        for (int i = 0; i < firstParts.length && i < secondParts.length; i++) {
            // Each part must be a plain integer; a part such as "1a" throws NumberFormatException.
            int firstPart = Integer.parseInt(firstParts[i]);
            int secondPart = Integer.parseInt(secondParts[i]);

            if (firstPart != secondPart) {
                // Returns the numeric difference of the first unequal part, so "1.2.3" against
                // "1.2.23" gives 3 - 23 = -20.
                return firstPart - secondPart;
            }
        }

        // When all shared parts match, the version with more parts counts as later: "1.2" against
        // "1.2.0" gives -1.
        return firstParts.length - secondParts.length;
    }

    private static String stripSuffix(String first) {
        // strip any suffix after the first dash
        int index = first.indexOf("-");
        if (index >= 0) {
            first = first.substring(0, index);
        }
        return first;
    }

    /**
     * Not gated by any flag, so it repeats on every call; it writes only when the old agreement
     * key is present.
     */
    static void copyAppPreferences(AppPreferences appPreferences) {
        if (appPreferences.getAppPreferences().contains(KEY_AGREEMENT_AGREED)) {
            boolean agreed = appPreferences.getAppPreferences().getBoolean(KEY_AGREEMENT_AGREED, false);
            appPreferences.setOnEulaAccepted(agreed);
        }
    }

    /**
     * Returns at once unless the device file reports empty. The sync color is copied before the
     * address check, so it is set even when no device was stored.
     */
    static void copyDevicePreferences(DevicePreferences devicePreferences, AppPreferences appPreferences) {
        if (!devicePreferences.isPrefFileEmpty()) {
            return;
        }

        int syncColor = extractSyncColor(devicePreferences, appPreferences);
        devicePreferences.setSyncInkColor(syncColor);

        String deviceAddress = appPreferences.getAppPreferences().getString("deviceAddress", null);
        // Without a stored device address, nothing else about the device is copied.
        if (deviceAddress == null) {
            return;
        }

        devicePreferences.setDeviceAddress(deviceAddress);
        devicePreferences.setDeviceName(appPreferences.getAppPreferences().getString("deviceName", null));

        String deviceType = appPreferences.getAppPreferences().getString("deviceType", null);
        if (deviceType != null) {
            InkDeviceType inkDeviceType = getCdlDeviceType(deviceType);
            if (inkDeviceType != null) {
                devicePreferences.setDeviceType(inkDeviceType);
            }
        }

        // Absent values fall back to -1 for battery level and sync time, and to true for
        // background sync.
        devicePreferences.setDeviceLastBatteryLevel(appPreferences.getAppPreferences().getInt("deviceLastBatteryStatus", -1));
        devicePreferences.setDeviceLastSyncTime(appPreferences.getAppPreferences().getLong("deviceLastSyncTime", -1));
        devicePreferences.setDeviceFirmwareVersion(appPreferences.getAppPreferences().getString("deviceFirmwareVersion", null));
        devicePreferences.setDeviceBackgroundSyncEnabled(appPreferences.getAppPreferences().getBoolean("deviceBackgroundSyncEnabled", true));

        int orientation = appPreferences.getAppPreferences().getInt("orientation", 0);
        // For the columbia type, a stored 0 becomes 2 and any other value becomes 0; for example,
        // 1 becomes 0. Other types keep the stored value.
        orientation = deviceType != null && deviceType.equals(DEVICE_TYPE_COLUMBIA) ? (orientation == 0 ? 2 : 0) : orientation;
        devicePreferences.setPreferredOrientation(orientation);

        // Dimensions are copied only when a device type was stored, and read as -1 if absent.
        // Fixed DP sizes are set only for the discovery and columbia types.
        if (deviceType != null) {
            int deviceFirmwareWidth = appPreferences.getAppPreferences().getInt("deviceWidth", -1);
            devicePreferences.setWidth(deviceFirmwareWidth);

            int deviceFirmwareHeight = appPreferences.getAppPreferences().getInt("deviceHeight", -1);
            devicePreferences.setHeight(deviceFirmwareHeight);

            if (deviceType.equals(DEVICE_TYPE_DISCOVERY)) {
                devicePreferences.setWidthDP(592);
                devicePreferences.setHeightDP(864);
            } else if (deviceType.equals(DEVICE_TYPE_COLUMBIA)) {
                devicePreferences.setWidthDP(864);
                devicePreferences.setHeightDP(1188);
            }
        }
    }

    private static int extractSyncColor(DevicePreferences devicePreferences, AppPreferences appPreferences) {
        // Read through getAll because the key may hold either a String or an Integer, and getInt
        // on a String value would throw ClassCastException.
        Object storedSyncColor = appPreferences.getAppPreferences().getAll().get("syncInkColor");
        String oldSyncColor = storedSyncColor instanceof String ? (String) storedSyncColor : null;
        int syncColor;
        if (oldSyncColor != null && !oldSyncColor.isEmpty()) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse. After
            // a successful parse, the old value is overwritten with an empty string, so later runs
            // take the else branch.
            syncColor = Color.parseColor(oldSyncColor);
            appPreferences.getAppPreferences().edit().putString("syncInkColor", "").apply();
        } else {
            // An empty string or missing key yields black unless an Integer color is stored.
            syncColor = storedSyncColor instanceof Integer ? (Integer) storedSyncColor : Color.BLACK;
        }
        devicePreferences.setPrefFileEmpty();
        return syncColor;
    }

    /**
     * Only the two deprecated type strings map to a device type; any other string gives null, and
     * the caller then skips setDeviceType.
     */
    private static InkDeviceType getCdlDeviceType(String deviceType) {
        switch (deviceType) {
            case DEVICE_TYPE_COLUMBIA:
                return RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS.getCdlType();
            case DEVICE_TYPE_DISCOVERY:
                return RenreriaDeviceType.MB_AUGMENTED_PAPER.getCdlType();
        }
        return null;
    }

    /**
     * Copies the handwriting language, defaulting to en_US, and the recognition-deleted flag. It
     * then clears the empty flag last, so all later calls return at the first check.
     */
    public static void copyAccountPreferences(InkSpaceAccountPreferences inkSpaceAccountPreferences, AppPreferences appPreferences) {
        if (!inkSpaceAccountPreferences.isPrefFileEmpty()) {
            return;
        }

        inkSpaceAccountPreferences.setCloudHWRLanguage(appPreferences.getAppPreferences().getString(BRAVETEC_EXPORT_TO_TEXT_LANGUAGE, DEFAULT_HW_LANGUAGE));
        inkSpaceAccountPreferences.setOldRecognitionFilesDeleted(appPreferences.getAppPreferences().getBoolean(InkSpaceAccountPreferences.KEY_OLD_RECOGNITION_FILES_DELETED, false));
        inkSpaceAccountPreferences.setPrefFileNotEmpty();
    }
}
