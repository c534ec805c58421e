/*
 * Sends the request that formats the device's file memory and reports the outcome. An ACK
 * completes the command and calls onComplete, a NACK fails it through the inherited onError, and
 * any other reply is only logged.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.util.Arrays;

public class DeleteAllFiles extends SmartPadCommand {

    public interface Callback extends Command.Callback {
        void onComplete();
    }


    private DeleteAllFiles.Callback callback;

    public DeleteAllFiles(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FORMAT_MEMMORY);
        // The Protocol constant is logged and returned directly, with no per-call copy.
        return Protocol.REQUEST_FORMAT_MEMMORY;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        // A NACK here sets STATE_COMPLETE_FAILED, the same state as a failed send, and reports ERROR_UNKNOWN via
        // onError. Any error code the NACK carries is ignored.
        if (Arrays.equals(dataReceived, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            // State is set before onComplete runs, so a callback that reads the command's state
            // already sees it as complete.
            callback.onComplete();
        } else if (ResponseParser.isNACK(dataReceived)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "NACK");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        } else {
            // Unrecognised replies leave the state unchanged and call no callback.
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "PROTOCOL FAILURE");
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
