/*
 * An Exception subclass that carries only a message and no cause.
 */
package com.renreria.nimbus.authentication.utils

class UserException(message: String) : Exception(message)
