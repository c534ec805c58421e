/*
 * Wraps one WebSocket connection to the sync server. connect opens it with a Bearer access token
 * and a client-instance header, and sendSync writes an encoded sync command as one binary frame.
 * Incoming binary frames accumulate in a byte buffer, are decoded natively through CloudCommand
 * and are dispatched by type to the CloudClientListener, which also receives connection events and
 * errors. The buffer is cleared on connect and on disconnect, so bytes left from an earlier
 * connection are not decoded with new ones. Token and client instance are read only when
 * initConnection adds the headers.
 */
package com.renreria.cloud.core;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.renreria.cloud.diffsync.DiffSyncEdits;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ClientWebSocket extends WebSocketAdapter {

    private static final String TAG = ClientWebSocket.class.getSimpleName();
    private static final String HTTP_HEADER_AUTHORIZATION_SCHEME = "Bearer";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private static final String HTTP_HEADER_CLIENT_INSTANCE = "X-Client-Instance";

    private final String wsAddress;
    private WebSocket webSocket;
    private CloudClientListener webSocketListener;
    private byte[] buffer = new byte[0];
    private String clientInstanceUuid;
    private String accessToken;

    /**
     * No socket exists until connect is called.
     */
    ClientWebSocket(String wsAddress, CloudClientListener listener) {
        this.wsAddress = wsAddress;
        webSocketListener = listener;
    }

    /**
     * Stores the token and closes an open connection. The new token is sent only when connect next
     * opens a socket; nothing here reopens it.
     */
    void refreshAccessToken(String newToken) {

        Logger.logi(ClientWebSocket.class, "refreshAccessToken");
        accessToken = newToken;
        disconnect();
    }

    void setClientInstance(String clientInstance) {
        clientInstanceUuid = clientInstance;
    }


    /**
     * Builds a new socket on each call, so the headers carry the current token and client
     * instance.
     */
    public void connect() {
        initConnection();
    }

    /**
     * Returns false without sending when the socket is not open, logging what would have been
     * sent. A true result means only that the frame was handed to the socket.
     */
    boolean sendSync(Payload payload, DiffSyncEdits editsToSend, DiffSyncEdits shadowEditsToSend) {
        if (!isConnected()) {
            Logger.loge(ClientWebSocket.class, "Payload: " + payload.toString() + " / edits: " + editsToSend + " / shadowEdits: " + shadowEditsToSend);
            return false;
        }

        byte[] commandData = SyncCommand.encode(payload, editsToSend, shadowEditsToSend);
        int length = commandData.length;
        Logger.logi(ClientWebSocket.class, "sendSync commandData.length: " + length);
        webSocket.sendBinary(commandData);
        return true;
    }

    /**
     * Types 1, 2 and 3 go to the sync, sync-failed and sequence-updated overloads of
     * messageReceived. Any other type is consumed without a callback.
     */
    private void readMessage(byte[] message) {
        appendToBuffer(message);
        CloudCommand cloudCommand = new CloudCommand(buffer);
        // incomplete command: keep buffering until it can be decoded
        if (cloudCommand.handle == 0)
            return;

        if (webSocketListener != null) {
            switch (cloudCommand.getType()) {
                case 1: {
                    SyncCommand syncCommand = cloudCommand.getSyncCommand();
                    webSocketListener.messageReceived(this, syncCommand);
                    break;
                }
                case 2: {
                    SyncFailedCommand syncFailedCommand = cloudCommand.getSyncFailedCommand();
                    webSocketListener.messageReceived(this, syncFailedCommand);
                    break;
                }
                case 3: {
                    SequenceUpdatedCommand sequenceUpdatedCommand = cloudCommand.getSequenceUpdatedCommand();
                    webSocketListener.messageReceived(this, sequenceUpdatedCommand);
                }
            }

            // Drops the bytes of the decoded command, including an unrecognised type. Bytes past
            // it start the next command, which is decoded at once when it is already complete.
            buffer = Arrays.copyOfRange(buffer, cloudCommand.getReadCount(), buffer.length);
            // Example: with 30 buffered bytes and a read count of 12, 18 bytes remain and go back
            // through readMessage with an empty append. If they are not a whole command, they wait
            // for the next frame.
            if (buffer.length > 0)
                readMessage(new byte[0]);
        }

    }


    /**
     * The result is the old buffer followed by the new bytes. On an IOException the error is only
     * logged.
     */
    private void appendToBuffer(byte[] message) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(buffer);
            outputStream.write(message);
        } catch (IOException e) {
            Log.e(TAG, "error appending to buffer", e);
        }
        buffer = outputStream.toByteArray();
    }

    /**
     * On any failure, including a rejected handshake in the blocking connect(), the listener gets
     * onError and then onDisconnected with connectionFailed true. webSocket is set to null, so
     * isConnected reports false.
     */
    private void initConnection() {
        try {
            webSocket = new WebSocketFactory().createSocket(wsAddress);
            webSocket.addListener(ClientWebSocket.this);
            String currentThread = Thread.currentThread().getName();
            Logger.logi(ClientWebSocket.class, "initConnection: called on = " + currentThread);
            webSocket.addHeader(HTTP_HEADER_AUTHORIZATION, HTTP_HEADER_AUTHORIZATION_SCHEME + " " + accessToken);
            webSocket.addHeader(HTTP_HEADER_CLIENT_INSTANCE, clientInstanceUuid);
            webSocket.connect();
        } catch (Exception e) {
            Log.e(TAG, "error initializing connection", e);
            if (webSocketListener != null) {
                webSocketListener.onError(e);
                webSocketListener.onDisconnected(this, true);
            }
            webSocket = null;
        }
    }

    /**
     * recreate() builds a socket with the same settings as the current one, so webSocket must be
     * non-null here. On failure the error is reported without an onDisconnected call.
     */
    private void reconnect() {
        try {
            webSocket = webSocket.recreate().connect();
        } catch (Exception e) {
            Log.e(TAG, "error reconnecting", e);
            if (webSocketListener != null) {
                webSocketListener.onError(e);
            }
            webSocket = null;
        }
    }

    boolean isConnected() {
        return webSocket != null && webSocket.isOpen();
    }

    public WebSocket getConnection() {
        return this.webSocket;
    }


    /**
     * Closes only an open socket and keeps the reference; close also drops it.
     */
    public void disconnect() {
        if (webSocket != null && isConnected()) {
            webSocket.disconnect();
        }
    }

    public void close() {
        disconnect();
        webSocket = null;
    }


    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        Logger.logi(ClientWebSocket.class, "onConnected");
        buffer = new byte[0];
        if (webSocketListener != null) {
            webSocketListener.onConnected(this);
        }
    }

    @Override
    public void onBinaryMessage(WebSocket sock, byte[] binary) throws Exception {
        readMessage(binary);
    }

    /**
     * Reports the error, then disconnects the socket. With no listener set, the socket is left
     * open.
     */
    @Override
    public void onError(WebSocket sock, WebSocketException cause) {
        String message = cause.getMessage();
        Logger.loge(ClientWebSocket.class, "onError: "+message);
        if (webSocketListener != null) {
            webSocketListener.onError(cause);
            webSocket.disconnect();
        }
    }

    /**
     * Always reports connectionFailed false; failed connection attempts are reported from
     * initConnection instead.
     */
    @Override
    public void onDisconnected(WebSocket sock, WebSocketFrame serverClose, WebSocketFrame clientClose, boolean closedByServer) {
        Logger.logi(ClientWebSocket.class, "onDisconnected");
        buffer = new byte[0];
        if (webSocketListener != null)
            webSocketListener.onDisconnected(this, false);
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        String message = cause.getMessage();
        Logger.loge(ClientWebSocket.class, "onUnexpectedError: "+message);
        if (webSocketListener != null){
            webSocketListener.onError(cause);
            webSocket.disconnect();
        }
    }

    /**
     * Answers every pong with a new ping, so once a pong arrives the exchange repeats for the life
     * of the connection.
     */
    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        super.onPongFrame(websocket, frame);
        websocket.sendPing("");
    }

}
