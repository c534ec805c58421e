// Stand-in for the ink SDK's WILLFormatException (no registry serves it): a WILL document that cannot be written.
package com.renreria.ink.willformat;

public class WILLFormatException extends Exception {
    public WILLFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
