/*
 * Keeps one process-wide store for the signed-in user's JSON web token and the rights derived from
 * it. Only the token is persisted, in a private SharedPreferences file. The right sets live in
 * memory and are rebuilt at construction by wrapping any stored token in a RenreriaUser and
 * passing it through updateUserInfo. Each update replaces the current rights and records as
 * expired the previously received rights that have disappeared.
 */
package com.renreria.authentication.prefs

import android.content.Context
import android.content.SharedPreferences

import com.renreria.authentication.models.RenreriaUser
import com.renreria.authentication.utils.AuthLogger

internal class UserPreferences private constructor(context: Context) {

    private val userPreferences: SharedPreferences =
        context.getSharedPreferences("${context.packageName}$USER_PREF_FILE_NAME",
            Context.MODE_PRIVATE)
    private val rights: MutableSet<String> = HashSet()
    /**
     * Rights present in the previous update but missing from the latest one; e.g. previous {a, b}
     * and latest {b, c} give {a}.
     */
    private val expiredRights: MutableSet<String> = HashSet()
    private var lastReceivedRights: MutableSet<String> = HashSet()

    companion object {
        private val TAG = UserPreferences::class.java.simpleName
        @Volatile
        private var instance: UserPreferences? = null
        private const val USER_PREF_FILE_NAME = ".user.pref.sync"
        private const val KEY_JWT = "jsonWebToken"

        // Double-checked locking: the volatile field skips the lock once an instance exists, and
        // the second check stops two threads from both constructing one, so the first caller's
        // context is the one used.
        fun getInstance(context: Context): UserPreferences {
            return instance ?: synchronized(this) {
                instance ?: UserPreferences(context).also { instance = it }
            }
        }
    }

    init {
        getJsonWebToken()?.let {
            val renreriaUser = RenreriaUser(it, this)
            lastReceivedRights.addAll(renreriaUser.rights) // we init the last received rights from the stored token
            // Because lastReceivedRights was just seeded from this same token, this first
            // comparison finds nothing expired.
            updateUserInfo(renreriaUser)
        }
    }

    fun getJsonWebToken(): String? {
        return userPreferences.getString(KEY_JWT, null)
    }

    fun hasRight(right: String): Boolean {
        return rights.contains(right)
    }

    internal fun updateUserInfo(renreriaUser: RenreriaUser) {
        userPreferences.edit()
            .putString(KEY_JWT, renreriaUser.jsonWebToken)
            .apply()

        val userRights = renreriaUser.rights
        rights.clear()
        rights.addAll(userRights)

        updateExpiredRights(lastReceivedRights, rights)
        // A separate copy, since rights is cleared and refilled in place on the next update and
        // sharing the set would hide every expiry.
        lastReceivedRights = HashSet(rights)

        AuthLogger.debug(TAG, "updateInkSpaceUser: Available rights:")
        userRights.forEachIndexed { i, right -> AuthLogger.debug(TAG, "updateInkSpaceUser: right ${i + 1} -> $right") }
    }

    /**
     * Update the expired rights. If there was no rights received before the last rights are assumed as not expired.
     */
    private fun updateExpiredRights(lastReceivedRights: Set<String>, rights: Set<String>) {
        expiredRights.clear()

        lastReceivedRights.forEach {
            if(!rights.contains(it)) {
                expiredRights.add(it)
            }
        }
        AuthLogger.debug(TAG, "updateExpiredRights: Expired rights: " + expiredRights.size)

        expiredRights.forEachIndexed { i, right ->
            AuthLogger.debug(TAG, "updateInkSpaceUser: right ${i + 1} -> $right")
        }
    }

    internal fun clear() {
        userPreferences.edit().clear().apply()

        rights.clear()
        expiredRights.clear()
        lastReceivedRights.clear()
    }
}
