/*
 * Checked exception carrying a message for an operation that was refused.
 */
package com.renreria.cdl.exceptions;

public class InvalidOperationException extends Exception {
    public InvalidOperationException(String message) {
        super(message);
    }
}
