/*
 * Sealed base for field errors; a messageRes of 0 shows no text.
 */
package com.renreria.nimbus.authentication.ui

sealed class InputError(val messageRes: Int)
