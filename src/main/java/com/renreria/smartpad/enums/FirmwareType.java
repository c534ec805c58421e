/*
 * Selects which firmware getFirmwareVersion asks about, and is echoed back in
 * onFirmwareVersionReceived.
 */
package com.renreria.smartpad.enums;

public enum FirmwareType {
	BLE,
	MCU
}
