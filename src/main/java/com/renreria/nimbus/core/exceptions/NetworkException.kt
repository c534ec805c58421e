package com.renreria.nimbus.core.exceptions

/**
 * Creates a new Network exception with the provided message
 *
 * @param message The exception message
 */
class NetworkException(message: String? = null) : NimbusRequestException(message)
