/*
 * Chooses the user id under which CloudManager stores data. A logged-in user gets a storage id
 * that is kept per Nimbus id in preferences. Without a login, the legacy id is used only while the
 * Nimbus migration is unfinished.
 */
package com.renreria.mate.cloud

import android.content.Context

import com.renreria.cloud.manager.CloudManager
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator

fun CloudManager.updateUserId(context: Context, authenticator: NimbusAuthenticator) {
    val userId: String?
    if (authenticator.hasLoggedUser) {
        userId = getCloudManagerUserId(context, authenticator)
    } else {
        val preferences = Preferences.getAppPreferences(context)
        val useLegacyId = !preferences.isNimbusMigrationCompleted && authenticator.hasLegacyUser()
        // A missing legacy id also falls back to the empty string.
        userId = if (useLegacyId) authenticator.legacyUserId ?: "" else ""
    }
    // Can be null when a logged user has no Nimbus user id.
    setUserId(userId)
}

fun getCloudManagerUserId(context: Context, authenticator: NimbusAuthenticator): String? {
    val nimbusUserId = authenticator.userId ?: return null
    val preferences = Preferences.getAppPreferences(context)
    // Once stored, the mapping is reused, so the same Nimbus id keeps the same storage id across
    // later calls.
    var originalUserId = preferences.getStorageUserId(nimbusUserId)
    if (originalUserId == null) {
        // Use the legacy ID when a legacy user exists, otherwise the Nimbus ID.
        originalUserId = authenticator.legacyUserId?.let {
            // Example: a legacy id with hasLegacyUser() true is used as is, while a false check or
            // a null legacy id falls back to the Nimbus id.
            if (authenticator.hasLegacyUser()) it else nimbusUserId
        } ?: nimbusUserId
        preferences.setStorageUserId(nimbusUserId, originalUserId)
    }
    return originalUserId
}
