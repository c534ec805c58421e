package com.renreria.mate.controller;

/**
 * Interface for specifying that an object should have a {@link #dispose()} method.
 */
public interface Disposable {

    /**
     * Indicates that the object can be removed from memory.
     */
    void dispose();
}
