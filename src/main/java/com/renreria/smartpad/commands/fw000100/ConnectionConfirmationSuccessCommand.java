/*
 * Sends the connection confirmation success request and completes only when the device
 * acknowledges it. There is no negative callback, so any reply other than ACK is logged as a
 * protocol failure.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class ConnectionConfirmationSuccessCommand extends SmartPadCommand {

    interface Callback extends Command.Callback {
        void onConnectionConfirmationSuccess();
    }



    private Callback callback;

    public ConnectionConfirmationSuccessCommand(Callback callback)  {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_CONNECTION_CONFIRMATION_SUCCESS);
        return Protocol.REQUEST_CONNECTION_CONFIRMATION_SUCCESS;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        // Every reply is logged here before it is classified, so an ACK is passed to logResponse
        // twice, once plain and once tagged ACK.
        CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true);

        if (Arrays.equals(dataReceived, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "ACK");

            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmationSuccess();
        } else {
            // Any non-ACK reply, a NACK included, leaves the state as it is and calls no callback.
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
