/*
 * Sends an activation request for a named application stream and reports the outcome to an
 * optional listener as one boolean. The Retrofit interface is built once, at construction, with
 * the given token provider. Each call subscribes on the IO scheduler and disposes its own observer
 * once it gets a result.
 */
package com.renreria.nimbus.authentication.client

import com.renreria.nimbus.authentication.listeners.AppStreamActivationListener
import com.renreria.nimbus.core.NimbusBaseClient
import com.renreria.nimbus.core.utils.AccessTokenProvider
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

internal class NimbusApplicationStreamClient(accessTokenProvider: AccessTokenProvider)
    : NimbusBaseClient("https://cloud.vendor.example/") {

    // The first and last parameters of createClient keep their defaults.
    private val appStreamApi: ApplicationStreamApi = createClient<ApplicationStreamApi>(service = ApplicationStreamApi::class.java, accessTokenProvider = accessTokenProvider)

    /**
     * The returned disposable is discarded, so the caller cannot cancel the request, and a null
     * listener means nobody learns the result.
     */
    fun activateStreamRequest(appStream: String, listener: AppStreamActivationListener?) {
        // There is no observeOn, so the listener is not moved to the main thread.
        appStreamApi.sendActivateStreamRequest(appStream)
                .subscribeOn(Schedulers.io())
                .subscribeWith(object : DisposableSingleObserver<Response<String>>() {
                    override fun onSuccess(value: Response<String>) {
                        // true only for HTTP 2xx; other status codes report false.
                        listener?.onAppStreamActivationResponse(value.isSuccessful)
                        dispose()
                    }

                    override fun onError(e: Throwable) {
                        // Network or parsing failures also give false, so the listener cannot tell
                        // them apart from a rejected status.
                        listener?.onAppStreamActivationResponse(false)
                        dispose()
                    }
                })
    }

}
