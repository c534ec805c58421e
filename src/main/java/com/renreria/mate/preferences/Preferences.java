/*
 * Hands out the shared preference objects after running the copy helpers, so callers always see
 * copied values. The device and account getters also fetch app preferences, which repeats the
 * agreement copy on every call.
 */
package com.renreria.mate.preferences;

import android.content.Context;

public class Preferences {

    public static AppPreferences getAppPreferences(Context context) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        PreferenceUtils.copyAppPreferences(appPreferences);
        return appPreferences;
    }

    public static DevicePreferences getDevicePreferences(Context context) {
        DevicePreferences devicePreferences = DevicePreferences.getInstance(context);
        PreferenceUtils.copyDevicePreferences(devicePreferences, getAppPreferences(context));
        return devicePreferences;
    }

    public static InkSpaceAccountPreferences getInkspaceAccountPreferences(Context context) {
        InkSpaceAccountPreferences inkSpaceAccountPreferences = InkSpaceAccountPreferences.getInstance(context);
        PreferenceUtils.copyAccountPreferences(inkSpaceAccountPreferences, getAppPreferences(context));
        return inkSpaceAccountPreferences;
    }
}
