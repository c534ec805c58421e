/*
 * Checked exception for a request the device cannot take now, with a message.
 */
package com.renreria.cdl.exceptions;

public class DeviceIsBusyException extends Exception {
    public DeviceIsBusyException(String message) {
        super(message);
    }
}
