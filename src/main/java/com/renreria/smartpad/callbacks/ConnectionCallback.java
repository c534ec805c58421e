/*
 * Reports the state of a pad link, as set through SmartPadClient.setConnectionCallback.
 */
package com.renreria.smartpad.callbacks;

public interface ConnectionCallback {
    void onConnected();

    void onConnecting();

    void onDisconnected();

    void onConnectionFailed();
}
