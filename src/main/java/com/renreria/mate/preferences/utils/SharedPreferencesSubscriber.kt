/*
 * Ties a preference-change listener to a lifecycle: the listener is registered on each start and
 * unregistered on each stop, so it receives changes only while the owner is started.
 */
package com.renreria.mate.preferences.utils

import android.content.SharedPreferences

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.renreria.mate.preferences.IPreference

class SharedPreferencesSubscriber @JvmOverloads constructor(
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
    private val prefs: IPreference,
    lifecycle: Lifecycle? = null
) {
    init {
        val o = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
            }

            override fun onStop(owner: LifecycleOwner) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }

        // With no lifecycle the observer is never attached and the listener never registered.
        // Adding to an already started lifecycle delivers onStart at once.
        lifecycle?.addObserver(o)
    }
}
