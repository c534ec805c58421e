/*
 * Error for differing passwords, carrying the password-mismatch message resource.
 */
package com.renreria.authentication.screens

import com.renreria.authentication.R

class NonMatchingPasswordsInputError : InputError(messageRes = R.string.authentication_password_does_not_match_error_message)
