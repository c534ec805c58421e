/*
 * Rates a password as NONE, WEAK or STRONG, and each level carries a string and a color resource
 * for display. The score counts how many of four character classes appear, but only for passwords
 * with at least nine characters.
 */
package com.renreria.nimbus.authentication.ui.utils

import androidx.annotation.ColorRes
import com.renreria.nimbus.authentication.R
import kotlin.text.Regex

enum class PasswordStrength(val stringRes: Int, @ColorRes val colorRes: Int) {
    /**
     * NONE uses 0 for both resources, and 0 is not a valid resource id.
     */
    NONE(0, 0),
    WEAK(R.string.authentication_password_strength_weak, R.color.renreria_id_password_strength_weak),
    STRONG(R.string.authentication_password_strength_strong, R.color.renreria_id_password_strength_strong);

    companion object {

        const val MINIMUM_PASSWORD_CHARS = 9

        private val regex = arrayOf(
            Regex("[A-Z]"),
            Regex("[a-z]"),
            Regex("[0-9]"),
            Regex("[^A-Za-z0-9]")
        )

        internal fun checkStrength(password: String): PasswordStrength {
            if (password.isEmpty()) return NONE
            // For example, "Passw0rd1" has nine characters and contains an uppercase letter,
            // lowercase letters and digits, so it scores 3 and is STRONG. "password" has only
            // eight characters, so it scores 0 and is WEAK.
            return if (calculatePasswordStrength(password) < 3) {
                WEAK
            } else {
                STRONG
            }
        }

        private fun calculatePasswordStrength(password: String): Int {
            if (password.length < MINIMUM_PASSWORD_CHARS) return 0

            // Letters outside A-Z count toward the last class, because that class matches any
            // character other than A-Z, a-z and 0-9.
            return regex.count { it.containsMatchIn(password) }
        }
    }
}
