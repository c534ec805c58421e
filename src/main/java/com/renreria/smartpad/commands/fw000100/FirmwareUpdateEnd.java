/*
 * Ends a firmware update by sending the end op code with the image CRC and reporting whether the
 * device accepted the update. getCommandBytes packs the CRC after the op code, and onResponse maps
 * the success and fail replies to firmwareUpdateEnded or onError.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class FirmwareUpdateEnd extends SmartPadCommand {

    public interface Callback extends Command.Callback {
        void firmwareUpdateEnded();
    }



    private final long crc;
    private FirmwareUpdateEnd.Callback callback;

    public FirmwareUpdateEnd(long crc, Callback callback) {
        super(callback);
        this.crc = crc;
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        byte[] crcLE = ByteUtils.int32ToLE(crc);
        // 3 bytes op code followed by the 4 byte little-endian CRC
        byte[] commandBytes = new byte[7];

        // Only the first three bytes of REQUEST_FIRMWARE_UPDATE_END are copied and the CRC follows
        // at offset 3; with the little-endian layout a CRC of 0x12345678 lands as 78 56 34 12 in
        // bytes 3 to 6.
        System.arraycopy(Protocol.REQUEST_FIRMWARE_UPDATE_END, 0, commandBytes, 0, 3);
        System.arraycopy(crcLE, 0, commandBytes, 3, 4);

        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);

        return commandBytes;
    }


    @Override
    public void onResponse(byte[] dataReceived) {

        if (ResponseParser.equals(dataReceived, Protocol.RESPONSE_FIRMWARE_UPDATE_SUCCESS)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "SUCCESS");

            setState(STATE_COMPLETE_SUCCESS);
            callback.firmwareUpdateEnded();
        } else if (ResponseParser.equals(dataReceived, Protocol.RESPONSE_FIRMWARE_UPDATE_FAIL)) {
            // A FAIL reply still ends the exchange, so the state becomes STATE_COMPLETE_SUCCESS
            // while onError reports ERROR_FIRMWARE_UPDATE_FAILED; any other reply is only logged
            // and leaves the state unchanged.
            CommandLogger.logError(this.getClass().getSimpleName(), dataReceived, "ERROR_FIRMWARE_UPDATE_FAILED");

            setState(STATE_COMPLETE_SUCCESS);
            callback.onError(SmartPadError.ERROR_FIRMWARE_UPDATE_FAILED);
        }else {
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
