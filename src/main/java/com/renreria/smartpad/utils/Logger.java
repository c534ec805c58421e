/*
 * Writes warnings to the Android log. The tag is the source class's simple name, and the text
 * starts with the log type.
 */
package com.renreria.smartpad.utils;

import android.util.Log;

/**
 * Logging of the pad library, written only while LOG_ENABLED is set.
 */
public class Logger {

	public static boolean LOG_ENABLED = false;

	public enum LogType {
		COMMAND,
		FILE_TRANSFER
	}

	public static void w(Class<?> source, LogType type, String message) {
		if (LOG_ENABLED) {
			Log.w(source.getSimpleName(), type + ": " + message);
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		// A null array gives an empty string. Each byte gives two upper-case hex digits, so -1
		// gives FF.
		if (bytes != null) {
			for (byte b : bytes) {
				hex.append(String.format("%02X", b));
			}
		}
		return hex.toString();
	}
}
