/*
 * Declares an empty public class with no fields or methods.
 */
package com.renreria.nimbus.authentication.models.user;

public class AccessTokenSupport {
}
