/*
 * Fetches the minimum app version asynchronously and reports it through its own Callback.
 * Retrofit's enqueue delivers either a transport failure or a response. A missing, null or blank
 * version is folded into onFailure, so callers get a non-blank string or a failure.
 */
package com.renreria.mate.criticalupdate

import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class CriticalUpdateService(private val baseUrl: String) {
    /**
     * Built on the first request, so constructing the service does no network setup.
     */
    private val updateApi by lazy {
        createForceUpdateApi()
    }

    fun requestAppVersion(callback: Callback) {
        updateApi.getVersions().enqueue(object : retrofit2.Callback<AppVersionResponse> {
            override fun onFailure(call: Call<AppVersionResponse>, t: Throwable) {
                callback.onFailure()
            }

            override fun onResponse(
                call: Call<AppVersionResponse>,
                response: Response<AppVersionResponse>
            ) {
                // A non-2xx response has a null body, so it also ends in onFailure.
                val minVersion = response.body()?.mate?.android
                if (minVersion.isNullOrBlank()) {
                    callback.onFailure()
                } else {
                    callback.onMinVersionReceived(minVersion)
                }
            }
        })
    }

    private fun createForceUpdateApi(): CriticalUpdateApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CriticalUpdateApi::class.java)

    interface Callback {
        fun onMinVersionReceived(minVersion: String)
        fun onFailure()
    }
}
