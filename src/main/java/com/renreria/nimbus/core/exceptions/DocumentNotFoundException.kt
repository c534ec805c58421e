package com.renreria.nimbus.core.exceptions

/**
 * Creates a new DocumentNotFound exception with the provided message
 *
 * @param message The exception message
 */
class DocumentNotFoundException(message: String? = null) : NimbusRequestException(message)
