/*
 * Reasons a property get or set fails, reported through the request's callback.
 */
package com.renreria.cdl.enums;

public enum InkDeviceError {
    UNSUPPORTED_PROPERTY,
    READ_ONLY_PROPERTY
}
