/*
 * Where a reported point falls within a stroke; it is passed with each onPathPoint call.
 */
package com.renreria.smartpad.enums;

public enum PathPointPhase {
	BEGIN,
	MOVE,
	END,
	HOVER,
	NONE
}
