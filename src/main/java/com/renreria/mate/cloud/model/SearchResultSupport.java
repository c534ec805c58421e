/*
 * Declares an empty public class with no fields or methods.
 */
package com.renreria.mate.cloud.model;

public class SearchResultSupport {
}
