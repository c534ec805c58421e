/*
 * Password field error; its message resource defaults to 0, which errorMessageRes skips.
 */
package com.renreria.authentication.screens

class PasswordInputError(messageRes: Int = 0) : InputError(messageRes)
