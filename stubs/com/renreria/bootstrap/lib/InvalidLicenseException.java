// Stand-in for the licence library's exception for a use without a valid licence.
package com.renreria.bootstrap.lib;

public class InvalidLicenseException extends RuntimeException {
}
