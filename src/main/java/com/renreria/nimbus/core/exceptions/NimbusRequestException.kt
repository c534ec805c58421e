package com.renreria.nimbus.core.exceptions

/**
 * Generic open Nimbus exception, every other custom exception should extend this one
 *
 * @property message The exception message
 */
open class NimbusRequestException(override val message: String? = null) : Exception(message)
