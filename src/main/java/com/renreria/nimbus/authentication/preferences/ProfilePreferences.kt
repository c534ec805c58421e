/*
 * Keeps the access and refresh tokens in an encrypted SharedPreferences file, through one shared
 * instance. The master key is built first, and the init block then opens the encrypted file with
 * it. The getters read the tokens, updateUserInfo writes both together and clear empties the file.
 */
package com.renreria.nimbus.authentication.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme
import androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme
import androidx.security.crypto.MasterKey
import androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM

internal class ProfilePreferences private constructor(context: Context) {
    private val masterKeyAlias: MasterKey = MasterKey.Builder(context).setKeyScheme(AES256_GCM).build()

    private val sharedPreferences: SharedPreferences
    companion object {
        private val TAG = ProfilePreferences::class.java.simpleName
        private const val ENCRYPTED_USER_PREF_FILE_NAME = "encrypted.user.pref.sync"
        private const val KEY_NIMBUS_JWT = "nimbusAccessToken "
        private const val KEY_REFRESH = "refreshToken"

        @Volatile
        private var INSTANCE: ProfilePreferences? = null

        fun getInstance(context: Context): ProfilePreferences =
            INSTANCE ?: synchronized(this) { INSTANCE ?: ProfilePreferences(context).also { INSTANCE = it } }
    }

    /**
     * This block comes after masterKeyAlias because property initialisers and init blocks run in
     * declaration order, and the key must exist before the file is opened. Key names use
     * deterministic AES256_SIV, so the same name always maps to the same stored entry, while
     * values use AES256_GCM.
     */
    init {
        sharedPreferences = EncryptedSharedPreferences.create(
                context,
                "${context.packageName}${ENCRYPTED_USER_PREF_FILE_NAME}",
                masterKeyAlias,
                PrefKeyEncryptionScheme.AES256_SIV,
                PrefValueEncryptionScheme.AES256_GCM)
    }

    val nimbusAccessToken: String? get() = sharedPreferences.getString(KEY_NIMBUS_JWT, null)

    val refreshToken: String? get() = sharedPreferences.getString(KEY_REFRESH, null)

    /**
     * Both puts share one editor, so the single apply stores the pair together.
     */
    internal fun updateUserInfo(nimbusToken: String, refreshToken: String) {
        with(sharedPreferences.edit()) {
            putString(KEY_NIMBUS_JWT, nimbusToken)
            putString(KEY_REFRESH, refreshToken)
            apply()
        }
    }

    /**
     * Removes every entry from this encrypted file only; the legacy file is untouched.
     */
    internal fun clear() {
        sharedPreferences.edit().clear().apply()
    }
}
