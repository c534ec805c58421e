package com.renreria.cloud.models;

import java.util.Collection;

/**
 * Class that is responsible for parameters validating, wrap methods which are validating passed object and throws
 * IllegalArgumentException.
 */
class Validator {

    static final String PAGE_NOT_NULL = "Page can not be null";
    static final String PAGES_NON_NULL = "Pages can not be null";
    static final String LAYER_NOT_NULL = "Layer can not be null";
    static final String LAYERS_NOT_NULL = "Layers can not be null";
    public static final String ELEMENT_NOT_NULL = "Element can not be null";
    public static final String ELEMENTS_NOT_NULL = "Elements can not be null";
    static final String TAGS_NON_NULL = "Tags can not be null";
    static final String ATTRIBUTES_NOT_NULL = "Attributes can not be null";

    private static final String MISSING_ELEMENT = "Element is not contained in collection";
    private static final String NOT_NULL = "can not be null";

    /**
     * Every check throws IllegalArgumentException and never returns a value.
     */
    static class Validate {

        /**
         * Checks if object is not null, if it is then throws exception.
         *
         * @param currentObject the object to check
         * @param message       to put in the exception
         */
        static void notNull(Object currentObject, String message) {
            if (currentObject == null) {
                throw new IllegalArgumentException(message);
            }
        }

        /**
         * Checks if object is not null, if it is then throws exception.
         *
         * @param currentOjbject the object to check
         */
        static void notNull(Object currentOjbject) {
            if (currentOjbject == null) {
                // The message does not name the argument that was null.
                throw new IllegalArgumentException(NOT_NULL);
            }
        }

        /**
         * Checks if string is neither null nor empty, otherwise throws exception.
         *
         * @param currentString string to check
         */
        static void notNullNorEmpty(String currentString) {
            if (currentString == null || currentString.isEmpty()) {
                // Null and empty are both rejected, and the exception carries no message.
                throw new IllegalArgumentException();
            }
        }

        /**
         * Checks if value is not negative, if it is then throws exception.
         * @param currentLong long to check
         */
        static void nonNegative(long currentLong) {
            // Zero passes. Only values below zero are rejected.
            if (currentLong < 0) {
                throw new IllegalArgumentException();
            }
        }

        /**
         * Membership is decided by the collection's contains, and so by the element's equals. A
         * null collection throws NullPointerException instead.
         */
        static <T> void collectionContains(Collection<T> collection, T element) {
            if (!collection.contains(element)) {
                throw new IllegalArgumentException(MISSING_ELEMENT);
            }
        }
    }
}
