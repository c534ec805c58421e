package com.renreria.smartpad.utils;

import com.renreria.smartpad.commons.Protocol;

import java.util.Arrays;

/**
 * Reads pad replies: a tag byte, a length byte, then the data.
 */
public class ResponseParser {

	public static byte getResponseTag(byte[] response) {
		return response[0];
	}

	public static byte getResponseLength(byte[] response) {
		return response.length > 1 ? response[1] : 0;
	}

	/**
	 * The bytes after tag and length, or null for a reply shorter than two bytes.
	 */
	public static byte[] getResponseData(byte[] response) {
		return response.length < 2 ? null : Arrays.copyOfRange(response, 2, response.length);
	}

	/**
	 * A status reply with a non-zero code.
	 */
	public static boolean isNACK(byte[] response) {
		return response.length == 3 && response[0] == Protocol.RESPONSE_NOT_ACKNOWLEDGED[0] && response[1] == 1 && response[2] != 0;
	}

	public static int getNACKErrorCode(byte[] response) {
		return response[2] & 0xFF;
	}

	public static boolean equals(byte[] response, byte[] expected) {
		return Arrays.equals(response, expected);
	}
}
