package com.renreria.smartpad.core.commands;

/**
 * Something that can be written to the pad over Bluetooth LE.
 */
public interface BleExecutable {
}
