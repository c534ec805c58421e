package com.renreria.cdlcore;

/**
 * The identifier bytes a pen reports with its strokes.
 */
public class PenId {

    private final byte[] id;

    public PenId(byte[] id) {
        this.id = id;
    }
}
