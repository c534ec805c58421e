package com.renreria.cdl.exceptions;

/**
 * The value given for a property is not of the property's type.
 */
public class InvalidValueTypeException extends Exception {
}
