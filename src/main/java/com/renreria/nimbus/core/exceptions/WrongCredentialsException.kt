package com.renreria.nimbus.core.exceptions

/**
 * Creates a new WrongCredentials exception with the provided message
 *
 * @param message The exception message
 */
class WrongCredentialsException(message: String? = null) : NimbusRequestException(message)
