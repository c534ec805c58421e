package com.renreria.mate.util;

/**
 * A mutable slot for one value, so it can be set in one place and read in another.
 */
public class Holder<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
