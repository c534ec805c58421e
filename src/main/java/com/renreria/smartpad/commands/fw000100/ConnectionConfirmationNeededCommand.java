/*
 * Asks the device for a connection confirmation and reports either confirmation or timeout through
 * the callback. The constructor gives this command its own discard timeout, and onResponse ends
 * the command on either of the two confirmation replies.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class ConnectionConfirmationNeededCommand extends SmartPadCommand {

    interface Callback extends Command.Callback {
        void onConnectionConfirmation();
        void onConnectionConfirmationTimeout();
    }



    private Callback callback;

    public ConnectionConfirmationNeededCommand(Callback callback)  {
        super(callback);
        this.callback = callback;
        // Sets a discard timeout of 40000 for this command, in whatever unit setDiscardTimeout
        // uses.
        this.setDiscardTimeout(40000);
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_CONNECTION_CONFIRMATION_NEEDED);

        return Protocol.REQUEST_CONNECTION_CONFIRMATION_NEEDED;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        // A TIMEOUT reply still means the device answered, so it also ends in
        // STATE_COMPLETE_SUCCESS and only the callback method differs; unknown replies go through
        // logResponse rather than logError and leave the state unchanged.
        if (Arrays.equals(dataReceived, Protocol.RESPONSE_CONNECTION_CONFIRMATION_OK)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "CONNECTION CONFIRMATION OK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation();
        } else if (Arrays.equals(dataReceived, Protocol.RESPONSE_CONNECTION_CONFIRMATION_TIMEOUT)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "CONNECTION CONFIRMATION TIMEOUT");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmationTimeout();
        } else {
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
