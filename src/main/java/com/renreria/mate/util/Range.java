/*
 * Holds two mutable ints with getters and setters. Neither the constructor nor the setters check
 * that lower stays at or below upper, so callers must keep that order themselves.
 */
package com.renreria.mate.util;

/**
 * A mutable integer range from lower to upper.
 */
public class Range {

    private int lower;
    private int upper;

    public Range(int lower, int upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public int getLower() {
        return lower;
    }

    public void setLower(int lower) {
        this.lower = lower;
    }

    public int getUpper() {
        return upper;
    }

    public void setUpper(int upper) {
        this.upper = upper;
    }
}
