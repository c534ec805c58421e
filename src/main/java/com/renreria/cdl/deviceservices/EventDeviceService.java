package com.renreria.cdl.deviceservices;

import com.renreria.cdl.callbacks.EventCallback;

/**
 * Delivers device events and user action requests to one subscriber.
 */
public interface EventDeviceService extends InkDeviceService {
    void subscribe(EventCallback callback);

    void unsubscribe();
}
