/*
 * Device families that SmartPadInfo assigns by matching a scan record's manufacturer data.
 */
package com.renreria.smartpad.enums;

public enum DeviceType {

	DISCOVERY,

	MONT_BLANC,

	COLUMBIA_CONSUMER,

	COLUMBIA_CREATIVE,

	MONT_BLANC_COLUMBIA,

	VIPER,

	BARBERA
}
