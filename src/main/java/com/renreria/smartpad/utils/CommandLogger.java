/*
 * Builds one log line for each step of a pad command: the command's name, then the event, then the
 * bytes as hex. Each line goes through Logger as a COMMAND warning, so nothing appears unless
 * Logger.LOG_ENABLED is set.
 */
package com.renreria.smartpad.utils;

/**
 * Logs the requests and replies of the pad commands.
 */
public class CommandLogger {

	public static void logCommand(String command, byte[] bytes) {
		log(command + " sending " + Logger.bytesToHex(bytes));
	}

	public static void logSent(String command) {
		log(command + " sent");
	}

	public static void logSendFailed(String command) {
		log(command + " send failed");
	}

	public static void logResponse(String command, byte[] response, boolean success) {
		logResponse(command, response, success, "");
	}

	public static void logResponse(String command, byte[] response, boolean success, String message) {
		// A failed reply is marked as "failed response". The message follows after a space and is
		// empty when omitted.
		log(command + (success ? " response " : " failed response ") + Logger.bytesToHex(response) + " " + message);
	}

	public static void logError(String command, byte[] response, String message) {
		log(command + " error " + Logger.bytesToHex(response) + " " + message);
	}

	private static void log(String message) {
		Logger.w(CommandLogger.class, Logger.LogType.COMMAND, message);
	}
}
