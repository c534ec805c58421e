/*
 * First-name field error carrying no message, so errorMessageRes skips it.
 */
package com.renreria.authentication.screens

class FirstNameInputError : InputError(messageRes = 0)
