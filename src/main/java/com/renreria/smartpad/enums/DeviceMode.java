/*
 * The pad's state, as switched by SmartPadClient's switchStateTo methods and reported through
 * onModeSwitched.
 */
package com.renreria.smartpad.enums;

public enum DeviceMode {
	READY,
	FILETRANSFER,
	REALTIME
}
