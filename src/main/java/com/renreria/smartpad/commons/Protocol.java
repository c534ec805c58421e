package com.renreria.smartpad.commons;

/**
 * Bytes of the pad protocol. A request is an op code, a payload length and the payload. A reply is
 * a tag, a length and the data; a status reply carries one code byte, 0 meaning success (see
 * ResponseParser).
 */
public class Protocol {

	public static final byte[] REQUEST_CHECK_APP_ID = { 0x11, 0x06 };
	public static final byte[] REQUEST_CONNECTION_CONFIRMATION_NEEDED = { 0x12, 0x00 };
	public static final byte[] REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED = { 0x13, 0x00 };
	public static final byte[] REQUEST_CONNECTION_CONFIRMATION_SUCCESS = { 0x14, 0x00 };
	public static final byte[] REQUEST_FILE_UPLOAD = { 0x21, 0x00 };
	public static final byte[] REQUEST_FORMAT_MEMMORY = { 0x22, 0x00 };
	public static final byte[] COMMAND_GET_FIRMWARE_VERSION_FW020103 = { 0x31, 0x00 };
	public static final byte[] REQUEST_FIRMWARE_UPDATE_START = { 0x41, 0x00 };
	/** Followed by the 4-byte CRC of the firmware image. */
	public static final byte[] REQUEST_FIRMWARE_UPDATE_END = { 0x42, 0x05, 0x00 };

	public static final byte[] RESPONSE_ACKNOWLEDGED = { (byte) 0x80, 0x01, 0x00 };
	public static final byte[] RESPONSE_NOT_ACKNOWLEDGED = { (byte) 0x80, 0x01, 0x01 };
	public static final byte[] RESPONSE_CONNECTION_CONFIRMATION_OK = { (byte) 0x81, 0x01, 0x00 };
	public static final byte[] RESPONSE_CONNECTION_CONFIRMATION_TIMEOUT = { (byte) 0x81, 0x01, 0x01 };
	public static final byte[] RESPONSE_FILE_UPLOAD_STARTED = { (byte) 0x90, 0x01, 0x01 };
	public static final byte[] RESPONSE_FILE_UPLOAD_ENDED_DISCOVERY = { (byte) 0x90, 0x01, 0x02 };
	/** Prefix of the reply carrying the file's CRC, big-endian in bytes 2 to 5. */
	public static final byte[] RESPONSE_FILE_UPLOAD_CRC_VALUE_RECEIVED = { (byte) 0x91, 0x04 };
	public static final byte[] RESPONSE_FIRMWARE_UPDATE_SUCCESS = { (byte) 0x92, 0x01, 0x00 };
	public static final byte[] RESPONSE_FIRMWARE_UPDATE_FAIL = { (byte) 0x92, 0x01, 0x01 };
	public static final byte[] RESPONSE_BUTTON_PRESSED = { (byte) 0xF2 };
	public static final byte[] RESPONSE_REAL_TIME_SART_PACKET_RECEIVED = { (byte) 0xA2 };
	public static final byte[] RESPONSE_REAL_TIME_POINT_LOST = { (byte) 0xA3 };
}
