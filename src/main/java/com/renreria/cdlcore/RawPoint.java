package com.renreria.cdlcore;

/**
 * A point as the device reported it, in device units, with its time in milliseconds.
 */
public class RawPoint {

    public final int x;
    public final int y;
    public final int pressure;
    public final long timestampInMillis;

    public RawPoint(int x, int y, int pressure, long timestampInMillis) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.timestampInMillis = timestampInMillis;
    }
}
