/*
 * Checks text input through a single isValid method. The factories choose the rule: email input
 * must match the platform email pattern across the whole string, while name and empty input only
 * need to be non-blank.
 */
package com.renreria.nimbus.authentication.ui.utils

import android.util.Patterns
import java.util.regex.Pattern

interface InputValidator {

    companion object {
        fun createEmailValidator(): InputValidator =
            RegexValidator(Patterns.EMAIL_ADDRESS)

        fun createNameValidator(): InputValidator =
            EmptyValidator()

        fun createEmptyValidator(): InputValidator =
            EmptyValidator()
    }

    fun isValid(input: String): Boolean
}

private class RegexValidator(private val pattern: Pattern): InputValidator {
    /**
     * matches() needs the entire input to fit the pattern, so text with an address inside it
     * fails.
     */
    override fun isValid(input: String) =
        input.isNotEmpty() && pattern.matcher(input).matches()
}

private class EmptyValidator: InputValidator {
    /**
     * A string that holds only whitespace counts as invalid.
     */
    override fun isValid(input: String) =
        input.isNotBlank()
}
