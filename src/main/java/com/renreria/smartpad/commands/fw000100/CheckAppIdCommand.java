/*
 * Sends a six-byte application id to the device and turns its ACK or NACK into a boolean callback.
 * getCommandBytes frames the id behind the check-app-id op code, onCommandSent and
 * onCommandSendFailed record transport progress, and onResponse sets the final state before
 * calling onApplicationIdChecked.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class CheckAppIdCommand extends SmartPadCommand {

    interface Callback extends Command.Callback {
        void onApplicationIdChecked(boolean accepted);
    }


    private byte[] appId;
    private Callback callback;

    /**
     * The id is checked after super(callback) runs, so a null or wrong-length array throws
     * IllegalArgumentException; a 5-byte array, for example, is rejected.
     */
    public CheckAppIdCommand(byte[] appId, Callback callback)  {
        super(callback);
        if (appId!=null && appId.length== 6) {
            this.appId = appId;
            this.callback = callback;
        } else {
            throw new IllegalArgumentException("Invalid app id! Must be array of 6 bytes!!!");
        }
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        // The payload starts at offset 2, so the frame assumes a two-byte op code; with the
        // required six-byte id the frame is 8 bytes, op code in bytes 0 to 1 and id in bytes 2 to
        // 7.
        byte[] bytes = new byte[ 2 + appId.length ];

        // op code
        System.arraycopy(Protocol.REQUEST_CHECK_APP_ID, 0, bytes, 0, Protocol.REQUEST_CHECK_APP_ID.length);

        // app id payload
        System.arraycopy(appId, 0, bytes, 2, appId.length);

        CommandLogger.logCommand(this.getClass().getSimpleName(), bytes);

        return bytes;
    }

    @Override
    public void onResponse(byte[] dataReceived) {
        // ACK and NACK both count as a finished exchange, so each sets STATE_COMPLETE_SUCCESS and
        // only the accepted flag tells them apart; any other reply is logged and leaves the state
        // as it was.
        if ( Arrays.equals(dataReceived, Protocol.RESPONSE_ACKNOWLEDGED) ) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "ACK");

            setState(STATE_COMPLETE_SUCCESS);
            callback.onApplicationIdChecked(true);
        } else if (Arrays.equals(dataReceived, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "NACK");

            setState(STATE_COMPLETE_SUCCESS);
            callback.onApplicationIdChecked(false);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), dataReceived, "PROTOCOL FAILURE");
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());

        // This method only changes state and calls no callback method itself.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());

        setState(STATE_SENT);
    }


}
