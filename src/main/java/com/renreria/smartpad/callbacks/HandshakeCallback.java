/*
 * Set through SmartPadClient.setHandshakeCallback; it receives the authorization and
 * user-confirmation results, or an error.
 */
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

public interface HandshakeCallback {
    void onAuthorizationSuccess();

    void onUserConfirmationSuccess();

    void onError(SmartPadError smartPadError);
}
