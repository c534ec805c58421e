/*
 * Marks the repeated-password field invalid without any error message text.
 */
package com.renreria.nimbus.authentication.ui

class RepeatPasswordInputError : InputError(0)
