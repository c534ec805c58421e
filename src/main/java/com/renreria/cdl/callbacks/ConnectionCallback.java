package com.renreria.cdl.callbacks;

/**
 * Told once a new connection is established, authorized and the device clock set.
 */
public interface ConnectionCallback {
    void onConnected();
}
