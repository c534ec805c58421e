/*
 * Reports that the two passwords differ, with a fixed message.
 */
package com.renreria.nimbus.authentication.ui

import com.renreria.nimbus.authentication.R

class NonMatchingPasswordsInputError : InputError(R.string.authentication_password_does_not_match_error_message)
