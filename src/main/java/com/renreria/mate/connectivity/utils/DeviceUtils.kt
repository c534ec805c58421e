/*
 * Provides a six-byte application id that persists across runs. getAppId returns the id stored in
 * app preferences as hex text. On first use it instead generates random bytes with SecureRandom,
 * stores their hex form, and returns the bytes. getEncodedAppId and getAppIdBytes convert between
 * the bytes and that text.
 */
package com.renreria.mate.connectivity.utils

import android.content.Context
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.mate.preferences.Preferences
import java.security.SecureRandom

class DeviceUtils {

    companion object {
        @JvmStatic
        val legacyDevices = listOf(
            InkDeviceType.MB_AUGMENTED_PAPER,
            InkDeviceType.BAMBOO_SPARK
        )

        @JvmStatic
        fun generateAppId(): ByteArray {
            val random = SecureRandom()
            val appId = ByteArray(6)
            random.nextBytes(appId)

            return appId
        }

        @JvmStatic
        fun getEncodedAppId(appId: ByteArray): String {
            val sb = StringBuilder()
            for (b in appId) {
                // For a Byte, %02X prints the unsigned value as two uppercase digits, so -1
                // becomes "FF" and 10 becomes "0A".
                sb.append(String.format("%02X", b))
            }
            return sb.toString()
        }

        @JvmStatic
        fun getAppId(context: Context): ByteArray {
            val appPreferences = Preferences.getAppPreferences(context)
            val encodedAppId = appPreferences.applicationId
            var appId: ByteArray?
            if (encodedAppId == null) {
                appId = generateAppId()
                appPreferences.applicationId = getEncodedAppId(appId)
            } else {
                appId = getAppIdBytes(encodedAppId!!)
            }
            return appId
        }

        private fun getAppIdBytes(appIdHex: String): ByteArray {
            val appId = ByteArray(6)
            for (i in 0..5) {
                val index = i * 2
                // Parses each two-character pair and reverses the encoding, so "FF" gives 255,
                // which toByte turns into -1. The string needs at least twelve characters.
                val value = java.lang.Long.valueOf(appIdHex.substring(index, index + 2), 16).toInt()
                appId[i] = value.toByte()
            }

            return appId
        }
    }

}
