package com.renreria.nimbus.authentication.ui

/**
 * Error at the specific input.
 * @param messageRes may define an error message which should be shown.
 */
class PasswordInputError(messageRes: Int = 0) : InputError(messageRes)
