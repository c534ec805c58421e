/*
 * Email field error; its message resource defaults to 0, which errorMessageRes skips.
 */
package com.renreria.authentication.screens

class EmailInputError(messageRes: Int = 0) : InputError(messageRes)
