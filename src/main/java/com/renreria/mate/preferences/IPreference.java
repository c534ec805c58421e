/*
 * Lets callers start and stop watching a preference store through SharedPreferences change
 * listeners.
 */
package com.renreria.mate.preferences;

import android.content.SharedPreferences;

public interface IPreference {

    void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

}
