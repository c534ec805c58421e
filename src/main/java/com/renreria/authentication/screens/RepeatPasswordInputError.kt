/*
 * Repeat-password field error carrying no message, so errorMessageRes skips it.
 */
package com.renreria.authentication.screens

class RepeatPasswordInputError : InputError(messageRes = 0)
