/*
 * Lists the pen tool kinds, with UNKNOWN as a separate value.
 */
package com.renreria.cdlcore;

public enum ToolType {
    UNKNOWN,
    BALL_PEN,
    GEL_PEN
}
