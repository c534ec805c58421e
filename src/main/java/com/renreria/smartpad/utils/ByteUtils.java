package com.renreria.smartpad.utils;

/**
 * Conversions between pad bytes and numbers. Multi-byte values are little-endian unless the name
 * says BE.
 */
public class ByteUtils {

	public static int bytesToUINT8(byte[] bytes, int offset) {
		return bytes[offset] & 0xFF;
	}

	public static int bytesToUShortLE(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
	}

	public static int bytesToUINT32BE(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
	}

	public static byte[] int32ToLE(long value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * A 48-bit pad time: seconds since 1970 in 4 bytes, then milliseconds in 2 bytes.
	 */
	public static long uxTimestamp48ToDateInMilis(byte[] bytes, int offset) {
		long seconds = (bytesToUShortLE(bytes, offset) | (long) bytesToUShortLE(bytes, offset + 2) << 16);
		return seconds * 1000 + bytesToUShortLE(bytes, offset + 4);
	}

	public static boolean arrayStartsWith(byte[] prefix, byte[] data) {
		if (data == null || data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	public static boolean arrayStartsWith(byte prefix, byte[] data) {
		return arrayStartsWith(new byte[] { prefix }, data);
	}
}
