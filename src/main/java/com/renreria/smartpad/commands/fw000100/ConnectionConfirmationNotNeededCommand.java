/*
 * Tells the device that no connection confirmation is needed and reports whether it agreed. The
 * request is the fixed Protocol constant; onResponse maps ACK to true and NACK to false, and
 * onCommandSent and onCommandSendFailed record transport outcomes.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class ConnectionConfirmationNotNeededCommand extends SmartPadCommand {

    interface Callback extends Command.Callback {
        void onConnectionConfirmation(boolean success);
    }



    private Callback callback;

    public ConnectionConfirmationNotNeededCommand(Callback callback)  {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED);
        return Protocol.REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        // ACK and NACK both finish the command with STATE_COMPLETE_SUCCESS, the NACK being passed
        // on as onConnectionConfirmation(false); other replies are logged as a protocol failure
        // and leave the command in its current state.
        if (Arrays.equals(dataReceived, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation(true);
        } else if (Arrays.equals(dataReceived, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "NACK - PROTOCOL GRAPH INCOMPLETE");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation(false);
        } else {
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
