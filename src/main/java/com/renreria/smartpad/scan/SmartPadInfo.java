/*
 * Builds a description of a scanned device from its advertising record. The constructor keeps the
 * device and its address, then parseData walks the length-type-value fields. It keeps the local
 * name, and it uses manufacturer data to set the device type and whether the device awaits user
 * confirmation. UUID lists and unknown fields are consumed without being stored. deviceType stays
 * null unless the manufacturer data exactly equals one of SmartPadScanner's patterns. The copy
 * constructor copies all five fields.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothDevice;

import com.renreria.smartpad.enums.DeviceType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SmartPadInfo implements Serializable {

	private String name;

	private String address;

	private BluetoothDevice device;

	private DeviceType deviceType;

	private boolean inUserConfirmationState;

	/////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////////////////////////////

	public SmartPadInfo(BluetoothDevice device, byte[] scanRecord) {
		this.device = device;
		// Without a device, the address stays null and toString shows "null" in its place.
		if (device != null) {
			address = device.getAddress();
		}

		parseData(scanRecord);
	}

	public SmartPadInfo(SmartPadInfo smartPad) {
		name = smartPad.getName();
		address = smartPad.getAddress();
		device = smartPad.getDevice();
		deviceType = smartPad.getDeviceType();
		inUserConfirmationState = smartPad.isInUserConfirmationState();
	}

	@Override
	public String toString() {
		// The name is null when the record had no LocalName field.
		return name + " (" + address + ")";
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	/////////////////////////////////////////////////////////////////////////////////////////

	private void parseData(byte[] scanRecord) {
		if (scanRecord == null) {
			return;
		}

		ByteBuffer byteBuffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
		// A field needs at least a length byte, a type byte and one more byte, so a trailing one
		// or two bytes are ignored.
		while (byteBuffer.remaining() > 2) {
			byte fieldLength = byteBuffer.get();
			// A zero length ends the significant part of the record; the bytes after it are
			// padding.
			if (fieldLength == 0) {
				break;
			}

			byte fieldName = byteBuffer.get();
			// The length counts the type byte, so it is reduced by one. The length is a signed
			// byte: 0x90 reads as -112 and becomes -113, which the next check rejects.
			fieldLength -= 1;
			// A field that claims more bytes than remain ends the whole parse, and values set by
			// earlier fields are kept.
			if ((fieldLength < 0) || (fieldLength > byteBuffer.remaining())) {
				return;
			}

			switch (fieldName) {
			case (byte) 0x02: // IncompleteList16bitServiceClassUUIDs
			case (byte) 0x03: // CompleteList16bitServiceClassUUIDs
				parse16BitUuids(byteBuffer, fieldLength);
				break;
			case (byte) 0x06: // IncompleteList128bitServiceClassUUIDs
			case (byte) 0x07: // CompleteList128bitServiceClassUUIDs
				parse128BitUuids(byteBuffer, fieldLength);
				break;
			case (byte) 0x09: // LocalName
				parseName(byteBuffer, fieldLength);
				break;
			case (byte) 0xff: // ManufacturerSpecificData
				parseManufacturerSpecificData(byteBuffer, fieldLength);
				break;
			default: {// skip unknown field types
				int newPos = byteBuffer.position() + fieldLength;
				if ((newPos > byteBuffer.capacity()) || (newPos < 0)) {
					return;
				}
				byteBuffer.position(newPos);
			}
			}
		}
	}

	/**
	 * Matching uses whole-array equality, so data with even one extra byte matches nothing and
	 * leaves both fields unchanged. The patterns all differ, so at most one branch fires for a
	 * field. When several manufacturer fields match, the last one wins.
	 */
	private void parseManufacturerSpecificData(ByteBuffer byteBuffer, byte fieldLength) {

		if (fieldLength < 1) {
			return;
		}
		// By this point the length is at least 1 and no more than the bytes remaining, so the bulk
		// read cannot underflow.
		byte[] manufacturerData = new byte[fieldLength];
		byteBuffer.get(manufacturerData);

		if (Arrays.equals(manufacturerData, SmartPadScanner.DISCOVERY_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.DISCOVERY;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.DISCOVERY_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.DISCOVERY;
			inUserConfirmationState = false;
		}

		// Mont Blanc
		if (Arrays.equals(manufacturerData, SmartPadScanner.MONT_BLANK_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.MONT_BLANC;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.MONT_BLANK_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.MONT_BLANC;
			inUserConfirmationState = false;
		}

		// Mont Blanc Columbia
		if (Arrays.equals(manufacturerData, SmartPadScanner.MONT_BLANC_COLUMBIA_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.MONT_BLANC_COLUMBIA;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.MONT_BLANC_COLUMBIA_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.MONT_BLANC_COLUMBIA;
			inUserConfirmationState = false;
		}

		// Coulmbia Consumer
		else if (Arrays.equals(manufacturerData, SmartPadScanner.COLUMBIA_CONSUMER_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.COLUMBIA_CONSUMER;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.COLUMBIA_CONSUMER_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.COLUMBIA_CONSUMER;
			inUserConfirmationState = false;
		}

		// Coulmbia Creative
		else if (Arrays.equals(manufacturerData, SmartPadScanner.COLUMBIA_CREATIVE_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.COLUMBIA_CREATIVE;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.COLUMBIA_CREATIVE_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.COLUMBIA_CREATIVE;
			inUserConfirmationState = false;
		}

		// Viper
		else if (Arrays.equals(manufacturerData, SmartPadScanner.VIPER_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.VIPER;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.VIPER_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.VIPER;
			inUserConfirmationState = false;
		}

		// Barbera
		else if (Arrays.equals(manufacturerData, SmartPadScanner.BARBERA_USER_CONFIRMATION_ADV_DATA)) {
			deviceType = DeviceType.BARBERA;
			inUserConfirmationState = true;
		} else if (Arrays.equals(manufacturerData, SmartPadScanner.BARBERA_DATA_SESSION_READY_ADV_DATA)) {
			deviceType = DeviceType.BARBERA;
			inUserConfirmationState = false;
		}
	}

	private void parseName(ByteBuffer byteBuffer, byte fieldLength) {
		byte[] nameBytes = new byte[fieldLength];
		byteBuffer.get(nameBytes);

		try {
			// The name is decoded as UTF-8 from exactly fieldLength bytes.
			name = new String(nameBytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	// UUID values are skipped, only the buffer position is advanced
	private void parse16BitUuids(ByteBuffer byteBuffer, byte fieldLength) {
		int uuidsNumber = fieldLength;
		while ((uuidsNumber -= 2) >= 0) {
			byteBuffer.getShort();
		}
	}

	/**
	 * Each 128-bit UUID is read as two longs, 16 bytes; a length of 32 reads two UUIDs.
	 */
	private void parse128BitUuids(ByteBuffer byteBuffer, byte fieldLength) {
		int uuidsNumber = fieldLength;
		while ((uuidsNumber -= 16) >= 0) {
			byteBuffer.getLong();
			byteBuffer.getLong();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Getters/Setters
	/////////////////////////////////////////////////////////////////////////////////////////

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public boolean isInUserConfirmationState() {
		return inUserConfirmationState;
	}
}
