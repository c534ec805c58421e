package com.renreria.nimbus.core.exceptions

/**
 * Creates a new Undefined error exception with the provided message
 *
 * @param message The exception message
 */
class UndefinedErrorException(message: String? = null) : NimbusRequestException(message)
