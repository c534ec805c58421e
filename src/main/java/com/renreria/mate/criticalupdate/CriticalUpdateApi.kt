/*
 * Declares the single GET of app-versions.json, resolved against the service's base URL.
 */
package com.renreria.mate.criticalupdate

import retrofit2.Call
import retrofit2.http.GET

internal interface CriticalUpdateApi {
    @GET("app-versions.json")
    fun getVersions(): Call<AppVersionResponse>
}
