/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.renreria.cloud.utils;

public class DisposableException extends RuntimeException {

    public DisposableException(String message) {
        super(message);
    }
}
