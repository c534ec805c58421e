/*
 * Decides whether smartpad transfers may proceed, blocking them while a legacy user's Nimbus
 * migration is unfinished, either app-wide or for the logged-in account.
 */
@file:JvmName("SmartpadServiceStateKt")

package com.renreria.mate.connectivity

import android.content.Context
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator

fun isSmartpadTransferAllowed(context: Context): Boolean {
    val isMigrationPending =
        NimbusAuthenticator.hasLegacyUser() && !Preferences.getAppPreferences(context).isNimbusMigrationCompleted()
    val isInkspaceAccountMigrationPending =
        NimbusAuthenticator.hasLoggedUser && NimbusAuthenticator.hasLegacyUser() && !Preferences.getInkspaceAccountPreferences(
            context
        ).isUserNimbusMigrationCompleted(
            NimbusAuthenticator.userId
        )
    // Both checks need a legacy user, so with none the transfer is allowed.
    return !isMigrationPending && !isInkspaceAccountMigrationPending
}
