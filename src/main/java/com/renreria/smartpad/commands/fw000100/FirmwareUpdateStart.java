/*
 * Asks the device to enter firmware update mode. An ACK completes the command and calls
 * firmwareUpdateStarted, while a NACK's error code is turned into a SmartPadError for onError and
 * into a log message.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class FirmwareUpdateStart extends SmartPadCommand {

    public interface Callback extends Command.Callback {
        void firmwareUpdateStarted();
    }



    private FirmwareUpdateStart.Callback callback;

    public FirmwareUpdateStart(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FIRMWARE_UPDATE_START);
        return Protocol.REQUEST_FIRMWARE_UPDATE_START;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        if (ResponseParser.equals(dataReceived, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "ACK");

            setState(STATE_COMPLETE_SUCCESS);
            callback.firmwareUpdateStarted();
        } else if (ResponseParser.isNACK(dataReceived)) {

            String errorMessage = "";
            // ERROR_UNKNOWN stays as the result for any NACK code that has no case below.
            SmartPadError smartPadError = SmartPadError.ERROR_UNKNOWN;

            // Only code 0x02 is mapped, to ERROR_INVALID_STATE; a NACK carrying 0x05, for example,
            // logs Unimplemented Error Code and reports ERROR_UNKNOWN.
            switch (ResponseParser.getNACKErrorCode(dataReceived)) {
                case 0x02:
                    errorMessage = "" + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    smartPadError = SmartPadError.ERROR_INVALID_STATE;
                    break;

                default:
                    errorMessage = "Unimplemented Error Code";
                    break;
            }

            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "NACK " + errorMessage);

            ResponseParser.getNACKErrorCode(dataReceived);


            // Any NACK ends the command in STATE_COMPLETE_FAILED, the same state as a failed send, before
            // onError is called.
            setState(STATE_COMPLETE_FAILED);
            callback.onError(smartPadError);


        } else {
            // Replies that are neither ACK nor NACK are logged as protocol failures and leave the
            // state unchanged.
            CommandLogger.logError(this.getClass().getSimpleName(), dataReceived, "PROTOCOL FAILURE");
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());

        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());

        setState(STATE_SENT);
    }
}
