package com.renreria.smartpad.enums;

/**
 * Pad parameters read with SmartPadClient.getParameter. POINTS_RATE is the number of points the
 * pad reports per second.
 */
public enum SmartPadParameter {
	POINTS_RATE
}
