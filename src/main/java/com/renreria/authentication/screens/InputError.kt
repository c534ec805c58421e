/*
 * Sealed base of screen input errors, each holding a string resource ID or 0.
 */
package com.renreria.authentication.screens

sealed class InputError(val messageRes: Int)
