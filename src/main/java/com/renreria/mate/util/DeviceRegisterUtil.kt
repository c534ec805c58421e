/*
 * Adds the last paired ink device to a queue kept in the inkspace account preferences, then
 * requests asset registration with the active user for every queued device. A device leaves the
 * queue only when its registration reports a built user, so failed devices stay queued for a later
 * call.
 */
package com.renreria.mate.util

import android.content.Context

import com.renreria.authentication.UserManager
import com.renreria.authentication.listeners.BuildUserListener
import com.renreria.authentication.models.RenreriaUser
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.preferences.Preferences

object DeviceRegisterUtil {

    val log = WLog(this, true)

    fun registerDeviceAssets(context: Context, lastPairedDevice: InkDeviceType) {
        // With no active user the method returns before queuing, so this device is not remembered.
        if (!UserManager.hasActiveUser()) {
            return
        }

        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(context)
        inkspaceAccountPreferences.addDeviceToRegister(lastPairedDevice)

        inkspaceAccountPreferences.getRegisterDevices().forEach { device ->
            val asset = DeviceAssetUtils.createDeviceAsset(UserManager.activeUser, device)
            UserManager.registerAsset(asset, object : BuildUserListener {
                override fun onError(error: UserManager.Error) {
                    log.e("registerAsset failed with error $error")
                }

                override fun onUserBuild(user: RenreriaUser) {
                    // Runs asynchronously, after the loop may already have finished.
                    inkspaceAccountPreferences.removeDeviceToRegister(device)
                }

            })
        }
    }
}
