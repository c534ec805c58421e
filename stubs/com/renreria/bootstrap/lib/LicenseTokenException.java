// Stand-in for the licence library's exception for a licence token that is refused.
package com.renreria.bootstrap.lib;

public class LicenseTokenException extends Exception {
    public LicenseTokenException(String message) {
        super(message);
    }
}
