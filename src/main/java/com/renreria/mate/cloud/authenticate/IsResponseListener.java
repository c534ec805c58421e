/*
 * Callback for raw OkHttp responses: the body on success, a message on failure.
 */
package com.renreria.mate.cloud.authenticate;

import okhttp3.ResponseBody;

@Deprecated
interface IsResponseListener {
    void onSuccess(ResponseBody responseBody);
    void onFailure(String message);
}
