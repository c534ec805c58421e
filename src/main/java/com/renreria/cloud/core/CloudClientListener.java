package com.renreria.cloud.core;

/**
 * Receives events from ClientWebSocket. When connecting throws, onError comes first and then
 * onDisconnected with connectionFailed true. A messageReceived overload is chosen by the decoded
 * command type 1, 2 or 3.
 */
interface CloudClientListener {

    /**
     * notify server connection
     * @param clientWebSocket web socket client
     */
    void onConnected(ClientWebSocket clientWebSocket);

    /**
     * notify server disconnection
     * @param clientWebSocket web socket client
     * @param connectionFailed true if the disconnection is caused by a failed connection attempt
     */
    void onDisconnected(ClientWebSocket clientWebSocket, boolean connectionFailed);

    /**
     * notify connection error
     * @param e exception
     */
    void onError(Exception e);

    /**
     * sync command received
     * @param clientWebSocket web socket client
     * @param syncCommand sync command
     */
    void messageReceived(ClientWebSocket clientWebSocket, SyncCommand syncCommand);

    /**
     * sync failed command received
     * @param clientWebSocket web socket client
     * @param syncFailedCommand sync failed command
     */
    void messageReceived(ClientWebSocket clientWebSocket, SyncFailedCommand syncFailedCommand);

    /**
     * sequence updated command received
     * @param clientWebSocket web socket client
     * @param sequenceUpdatedCommand sequence updated command
     */
    void messageReceived(ClientWebSocket clientWebSocket, SequenceUpdatedCommand sequenceUpdatedCommand);
}
