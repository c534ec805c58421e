/*
 * Declares an empty utility class with no fields or methods.
 */
package com.renreria.mate.util;

public class RightsUtils {
}
