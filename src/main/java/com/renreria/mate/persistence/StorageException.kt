/*
 * Declares an exception type that carries no message or cause.
 */
package com.renreria.mate.persistence

class StorageException : Exception()
