package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.UserAction;

/**
 * Receives device events and the user actions the device waits for.
 */
public interface EventCallback {
    void onEvent(InkDeviceEvent event, Object value);

    void onUserActionExpected(UserAction userAction);

    void onUserActionCompleted(UserAction userAction, boolean success);
}
