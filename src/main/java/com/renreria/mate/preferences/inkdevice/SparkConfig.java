package com.renreria.mate.preferences.inkdevice;

import android.graphics.Color;

/**
 * Constants for note geometry, device limits and reconnect timing. Page-unit sizes divide by
 * PAGE_UNITS_TO_DP_FACTOR to give dp.
 */
public class SparkConfig
{

    /**
     * 21600 / 25 = 864, which matches NOTE_HEIGHT_DP.
     */
    public static final int NOTE_HEIGHT = 21600;

    /**
     * 14800 / 25 = 592, which matches NOTE_WIDTH_DP.
     */
    public static final int NOTE_WIDTH = 14800;

    /**
     * 21000 / 25 = 840 dp, shorter than the 864 dp of NOTE_HEIGHT.
     */
    public static final int BRAVETEC_NOTE_HEIGHT = 21000;

    public static final int A5_WIDTH_DP = 592;

    public static final int A5_HEIGHT_DP = 864;

    /**
     * A4 width equals the A5 height (864 dp).
     */
    public static final int A4_WIDTH_DP = 864;

    public static final int A4_HEIGHT_DP = 1188;

    public static final int NOTE_WIDTH_DP = A5_WIDTH_DP;

    public static final int NOTE_HEIGHT_DP = A5_HEIGHT_DP;

    public static final int PAGE_UNITS_TO_DP_FACTOR = 25;

    /**
     * 1 / {@link #PAGE_UNITS_TO_DP_FACTOR}.
     */
    public static final float DP_FACTOR = 0.04f;

    public static final int DEFAULT_NOTE_BACKGROUND_COLOR = Color.WHITE;

    public static final int BATTERY_LEVEL_NOTIFICATION_VALUE = 10;

    public static final int DEVICE_NAME_MAX_LENGTH_IN_BYTES = 26;

    public static final int VIPER_NAME_MAX_LENGTH_IN_BYTES = 23;

    /**
     * Auto-connect timeout between consecutive reconnect attempts, for a peer device which was previously paired.
     */
    public static final int AUTO_CONNECT_RECONNECT_TIMEOUT = 3 * 1000;

    /**
     * Auto-connect timeout between consecutive reconnect attempts, for a peer device which was not previously paired.
     */
    public static final int AUTO_CONNECT_PAIRING_RECONNECT_TIMEOUT = 30 * 1000;

    public static final float MB_AUGMENTED_PLUS_DEFECT_FIX_OFFSET_X = 0.0f;

    public static final float MB_AUGMENTED_PLUS_DEFECT_FIX_OFFSET_Y = -400.0f;
}
