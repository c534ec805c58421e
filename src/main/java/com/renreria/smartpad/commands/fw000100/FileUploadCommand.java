/*
 * Receives one file from the device as a START reply, raw data chunks, then END and a CRC reply.
 * onResponse moves the transfer state through those control replies, and onFileDataReceived
 * appends chunks to a CRC32-tracking stream while the state allows it. On the CRC reply the
 * device's checksum is compared with the local one before the bytes go to onFileTransferred or
 * onCRCFailed is called. The stream and byte counter are shared by the two methods and reset on
 * each START.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CheckableByteArrayOutputStream;
import com.renreria.smartpad.utils.CommandLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

public class FileUploadCommand extends SmartPadCommand {

    /**
     * Transfer states read by onResponse and onFileDataReceived; only STARTED and TRANSFERRING let
     * data chunks be written.
     */
    private static final int FILE_TRANSFER_STATE_IDLE = 0;
    private static final int FILE_TRANSFER_STATE_STARTED = 2;
    private static final int FILE_TRANSFER_STATE_TRANSFERRING = 3;
    private static final int FILE_TRANSFER_STATE_ENDED = 4;
    private static final int FILE_TRANSFER_STATE_CRC_RECEIVED = 4;

    /**
     * Byte offset in the CRC reply where the device's 32-bit checksum begins.
     */
    private static final int POSITION_CRC = 2;
    private long fileDatetime;
    private int fileSize;
    private int fileTransferState = FILE_TRANSFER_STATE_IDLE;
    private CheckableByteArrayOutputStream currentFileStream;
    private int transferredBytesCount = 0;

    interface Callback extends Command.Callback {
        void onFileTransferNotAcknowledged();
        void onFileTransferred(byte[] fileData);
        void onCRCFailed();
        void onFileTransferring(int transferredCount);
    }


    private boolean flagGetAllFiles;
    private Callback callback;

    public FileUploadCommand(Callback callback)  {
        super(callback);
        this.callback = callback;
    }



    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int deviceProtocolVersion) {
        // Each send starts from IDLE, so chunks that arrive before the device's START reply are
        // ignored.
        fileTransferState = FILE_TRANSFER_STATE_IDLE;

        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FILE_UPLOAD);
        return Protocol.REQUEST_FILE_UPLOAD;
    }

    @Override
    public void onResponse(byte[] dataReceived) {

        if (Arrays.equals(dataReceived, Protocol.RESPONSE_FILE_UPLOAD_STARTED)) {
            // Parse responses, first start/end, second data or crc
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "START received");

            fileTransferState = FILE_TRANSFER_STATE_STARTED;
            // A new stream replaces any earlier one and the counter is zeroed, so a repeated START
            // restarts the file instead of appending to it.
            currentFileStream =  new CheckableByteArrayOutputStream(fileSize, new CRC32());
            transferredBytesCount = 0;

        } else if (Arrays.equals(dataReceived, Protocol.RESPONSE_FILE_UPLOAD_ENDED_DISCOVERY)) {

            // receive END
            fileTransferState = FILE_TRANSFER_STATE_ENDED;

            // With the state now ENDED, onFileDataReceived ignores any further chunks.
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "END received");

        } else if (ByteUtils.arrayStartsWith(Protocol.RESPONSE_FILE_UPLOAD_CRC_VALUE_RECEIVED, dataReceived)) {

            // The CRC reply is recognised by its leading bytes through ByteUtils.arrayStartsWith,
            // since the rest of the message carries the checksum value.
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, true, "CRC received");

            fileTransferState = FILE_TRANSFER_STATE_CRC_RECEIVED;

            // compare the device's CRC with the one computed over the received data
            int deviceFileCrc = ByteUtils.bytesToUINT32BE(dataReceived, POSITION_CRC);

            // The local checksum is cast to int so both sides compare as 32-bit patterns; a CRC of
            // 0xFFFFFFFF reads as -1 from the device and also casts to -1 locally, so the two
            // match.
            if (deviceFileCrc != (int) currentFileStream.calculateChecksum()) {
                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setState(STATE_COMPLETE_FAILED);
                callback.onCRCFailed();
            } else {
                // The bytes are copied out before the stream is closed; a failed close is only
                // printed and the transfer is still reported as successful.
                byte[] fileData = currentFileStream.toByteArray();

                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setState(STATE_COMPLETE_SUCCESS);
                callback.onFileTransferred(fileData);
            }
        }
        else if (Arrays.equals(dataReceived, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            // A NACK only notifies the callback and leaves the command's state as it was.
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "NACK received");
            callback.onFileTransferNotAcknowledged();
        } else {
            CommandLogger.logResponse(this.getClass().getSimpleName(), dataReceived, false, "PROTOCOL FAILURE");
        }
    }

    public void onFileDataReceived(byte[] dataReceived) {
        // The discard timer is reset for every chunk, even one that is then ignored, so a long
        // transfer is not discarded between chunks.
        resetDiscardTimer();
        if (fileTransferState == FILE_TRANSFER_STATE_STARTED || fileTransferState == FILE_TRANSFER_STATE_TRANSFERRING) {
            // new data received
            fileTransferState = FILE_TRANSFER_STATE_TRANSFERRING;
            try {
                // The counter rises and progress is reported before the write, so two 20-byte
                // chunks report 20 then 40 even if a write throws; write errors are printed and
                // the transfer goes on.
                transferredBytesCount += dataReceived.length;
                callback.onFileTransferring(transferredBytesCount);
                currentFileStream.write(dataReceived);
            } catch (IOException e) {
                e.printStackTrace();
            }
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
