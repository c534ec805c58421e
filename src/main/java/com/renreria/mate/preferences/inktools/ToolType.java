/*
 * Declares seven tool kinds as enum constants, in a fixed order.
 */
package com.renreria.mate.preferences.inktools;

public enum ToolType
{
    DRAWING_TOOL,
    ROLLER_BALL,
    FOUNTAIN_PEN,
    MARKER,
    COLOR,
    ERASER,
    SELECTION
}
