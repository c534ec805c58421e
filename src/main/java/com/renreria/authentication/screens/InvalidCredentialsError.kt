/*
 * Error for rejected credentials, always carrying the invalid-credentials message resource.
 */
package com.renreria.authentication.screens

import com.renreria.authentication.R

class InvalidCredentialsError : InputError(messageRes = R.string.authentication_invalid_credentials_error_message)
