package com.renreria.smartpad.enums;

/**
 * Pen type as coded in stroke descriptors; any other code is UNKNOWN_PEN.
 */
public enum PenType {
	BALL_PEN(0),
	GEL_PEN(1),
	UNKNOWN_PEN(-1);

	public final int value;

	PenType(int value) {
		this.value = value;
	}

	public static PenType getValue(int value) {
		for (PenType penType : values()) {
			if (penType.value == value) {
				return penType;
			}
		}
		return UNKNOWN_PEN;
	}
}
