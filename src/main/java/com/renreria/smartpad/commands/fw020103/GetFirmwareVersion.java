/*
 * Requests one firmware version string, BLE or MCU, and reports it through the callback.
 * getCommandBytes returns a fixed command, and the send hooks move the state to sent or to failed.
 * onResponse checks the reported length and the tag, then walks the type-plus-version records in
 * the response and keeps the version whose type byte matches the requested type. It finishes at
 * once when the reply is too short to hold two records. Otherwise it waits for a later zero-length
 * response, which calls returnResponse to report success if a version was stored and failure if
 * not. A NACK fails the command with an error chosen from its code.
 */
package com.renreria.smartpad.commands.fw020103;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFirmwareVersion extends SmartPadCommand {

	private FirmwareType type;
	private GetFirmwareVersion.Callback callback;
	/**
	 * Each version is 8 bytes, so one record is 1 type byte plus 8 version bytes, 9 bytes in all.
	 */
	private int FW_VERSION_LEN = 8;
	private String version = null;
	private static final int FIRMWARE_TYPE_LENGTH = 1;
	private static final int FIRMWARE_TYPE_POSITION = 2;
	private static final int DATA_LENGTH_POSITION = 1;
	private static final int FIRMWARE_DATA_START_POSITION = 3;

	/**
	 * The callback goes to the superclass and is also kept with its own type, so
	 * onFirmwareVirsionReceived can be called without a cast.
	 */
	public GetFirmwareVersion(FirmwareType type, Callback callback) {
		super(callback);
		this.callback = callback;
		this.type = type;
	}

	@Override
	protected String getUID() {
		// Uses the fully qualified class name, so every instance of this command shares the same
		// id.
		return this.getClass().getName();
	}

	@Override
	public byte[] getCommandBytes(int packetNum) {
		CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_FIRMWARE_VERSION_FW020103);
		return Protocol.COMMAND_GET_FIRMWARE_VERSION_FW020103;
	}

	@Override
	public void onCommandSent() {
		CommandLogger.logSent(getClass().getSimpleName());
		setState(STATE_SENT);
	}

	@Override
	public void onCommandSendFailed() {
		CommandLogger.logSendFailed(getClass().getSimpleName());
		setState(STATE_COMPLETE_FAILED);
	}

	@Override
	public void onResponse(byte[] response) {

        // A length of zero or less skips parsing and goes straight to returnResponse, which
        // finishes with whatever version an earlier response stored.
        byte responseLength = ResponseParser.getResponseLength(response);
        if(responseLength > 0) {

            byte responseTag = ResponseParser.getResponseTag(response);
            // firmware version response tag
            if (responseTag == -72) {

                // [DATA_LENGTH][FW_TYPE][VERSION][FW_TYPE][VERSION] format or [DATA_LENGTH][FW_TYPE][VERSION] format //
                for (int offset = FIRMWARE_TYPE_POSITION; offset + FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN <= response.length; offset += FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN) {
                    // The loop bound keeps offset + 1 + 8 within the array, so the copy in
                    // decodeVersion stays in range. For a 20-byte response, offsets 2 and 11 are
                    // read and 20 stops the loop.
                    String result = decodeVersion(response, offset + FIRMWARE_TYPE_LENGTH);
                    // Type 0 is BLE and 1 is MCU. Any other value, or a type that was not
                    // requested, moves on to the next record. If no record matches, the state is
                    // left as it is.
                    switch (response[offset]) {
                        case 0: // BLE firmware
                            if (type == FirmwareType.BLE) {
                                CommandLogger.logResponse(getClass().getSimpleName(), response, true, "BLE Firmware Version = " + result);
                                this.version = result;
                                // The limit is 9 + 9 = 18. A reported length of 9 (one record)
                                // finishes now. A length of 18 only stores the version and
                                // returns, so that completion waits for a later response.
                                if(responseLength < (FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN) + (FW_VERSION_LEN + FIRMWARE_TYPE_LENGTH)){
                                    returnResponse();
                                }
                                return;
                            }
                            break;

                        case 1: // MCU firmware
                            if (type == FirmwareType.MCU) {
                                CommandLogger.logResponse(getClass().getSimpleName(), response, true, "MCU Firmware Version = " + result);
                                this.version = result;
                                 if(responseLength < (FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN) + (FW_VERSION_LEN + FIRMWARE_TYPE_LENGTH)){
                                    returnResponse();
                                }
                                return;
                            }
                            break;
                    }
                }

            } else if (ResponseParser.isNACK(response)) {

                // Only NACK code 2 has its own error. Every other code is reported as
                // ERROR_UNKNOWN, and in each case the command fails before the callback runs.
                String log = "NACK ";
                SmartPadError error = SmartPadError.ERROR_UNKNOWN;

                // 2 = invalid state
                if (ResponseParser.getNACKErrorCode(response) == 2) {
                    log += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                } else {
                    log += "Unimplemented Error Code";
                }

                CommandLogger.logResponse(getClass().getSimpleName(), response, false, log);
                setState(STATE_COMPLETE_FAILED);
                callback.onError(error);

            } else {

                // An unknown tag is only logged; the state is not changed here.
                CommandLogger.logError(getClass().getSimpleName(), response, "PROTOCOL FAILURE");

            }
        } else {
            returnResponse();
        }
	}

    /**
     * A stored version means success. Otherwise the command fails with ERROR_UNKNOWN. The state is
     * set before the callback runs.
     */
    private void returnResponse(){
        if (this.version != null) {
            setState(STATE_COMPLETE_SUCCESS);
            callback.onFirmwareVirsionReceived(type, version);
        } else {
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

	/**
	 * Each byte becomes one char by a plain cast, with no charset decoding, so only bytes 0–127
	 * map to their ASCII characters.
	 */
	private String decodeVersion(byte[] data, int offset) {
		byte[] versionBytes = new byte[FW_VERSION_LEN];
		System.arraycopy(data, offset, versionBytes, 0, FW_VERSION_LEN);
		char[] versionChar = new char[FW_VERSION_LEN];
		for (int i = 0; i < FW_VERSION_LEN; i++) {
			versionChar[i] = (char) versionBytes[i];
		}
		String firmware = new String(versionChar);
		return firmware;
	}

	/**
	 * Adds the success report to the base onError, so one object receives both outcomes.
	 */
	public interface Callback extends Command.Callback {
		public void onFirmwareVirsionReceived(FirmwareType type, String version);
	}
}
