/*
 * Reports rejected credentials with a fixed error message resource.
 */
package com.renreria.nimbus.authentication.ui

import com.renreria.nimbus.authentication.R

class InvalidCredentialsError : InputError(R.string.authentication_invalid_credentials_error_message)
