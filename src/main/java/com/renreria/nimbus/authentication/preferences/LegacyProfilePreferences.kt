/*
 * Reads and writes sign-in values in a plain SharedPreferences file named after the app package,
 * through one shared instance. The getters return null, or -1 for the id, when a key was never
 * written. The updates are applied asynchronously.
 */
package com.renreria.nimbus.authentication.preferences

import android.content.Context
import android.content.SharedPreferences

@Deprecated("Only for migrating old zushi and diff sync user to nimbus cloud. If you need to save some values use [ProfilePreferences] where they will be stored with encryption")
class LegacyProfilePreferences private constructor(context: Context) {

    private val userPreferences: SharedPreferences =
        context.getSharedPreferences("${context.packageName}$USER_PREF_FILE_NAME", Context.MODE_PRIVATE)

    companion object {
        const val JWT_CUSTOM_FIELD_BEIJING_ID = "beijingId"
        private const val USER_PREF_FILE_NAME = ".user.pref.sync"

        @Volatile
        private var INSTANCE: LegacyProfilePreferences? = null
        private const val KEY_DIFF_SYNC_JWT = "jsonWebToken"
        private const val JWT_CUSTOM_FIELD_BEIJING_TOKEN = "bejingToken"

        // Double-checked locking over the volatile INSTANCE. Only the context from the first call
        // is used; later calls return the cached object.
        fun getInstance(context: Context): LegacyProfilePreferences =
            INSTANCE ?: synchronized(this) { INSTANCE ?: LegacyProfilePreferences(context).also { INSTANCE = it } }
    }

    val legacyAccessToken: String? get() = userPreferences.getString(KEY_DIFF_SYNC_JWT, null)

    val beijingToken: String? get() = userPreferences.getString(JWT_CUSTOM_FIELD_BEIJING_TOKEN, null)

    val beijingId: Int get() = userPreferences.getInt(JWT_CUSTOM_FIELD_BEIJING_ID, -1)

    fun updateDiffSyncToken(token: String) {
        userPreferences.edit().putString(KEY_DIFF_SYNC_JWT, token).apply()
    }

    /**
     * beijingId must be a decimal integer string: "42" is stored as 42. A value such as "4a" makes
     * toInt throw, and by then the token has already been written by its own edit.
     */
    fun updateBeijingCredentials(beijingId: String, beijingToken: String) {
        userPreferences.edit().putString(JWT_CUSTOM_FIELD_BEIJING_TOKEN, beijingToken).apply()
        userPreferences.edit().putInt(JWT_CUSTOM_FIELD_BEIJING_ID, beijingId.toInt()).apply()
    }
}
