/*
 * Declares two Retrofit calls under the renreria-id-ui/api path: a GET that fetches a session
 * identifier, and a JSON POST that sends a body along with session id, timestamp and signature
 * query parameters. Both return the whole response in a Single.
 */
package com.renreria.nimbus.authentication.client

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * These two query names are internal so that other classes in the module can use the same keys.
 */
internal const val URL_QUERY_SID = "sid"
internal const val URL_QUERY_TIMESTAMP = "timestamp"
private const val CONTENT_TYPE = "Content-Type: application/json; charset=utf-8"
private const val URL_QUERY_SIGNATURE = "signature"
private const val URL_PATH_RENRERIA_ID = "renreria-id-ui"
private const val URL_PATH_API = "api"

internal interface LegacyRenreriaIdApi {

    @GET("$URL_PATH_RENRERIA_ID/$URL_PATH_API/request-session")
    fun getSessionIdentifier(): Single<Response<String>>

    /**
     * The fixed header marks the string body as UTF-8 JSON.
     */
    @Headers(CONTENT_TYPE)
    @POST("$URL_PATH_RENRERIA_ID/$URL_PATH_API/create-asset")
    fun registerAsset(@Query(URL_QUERY_SID) bearerSid: String,
                      @Query(URL_QUERY_TIMESTAMP) timestamp: String,
                      @Query(URL_QUERY_SIGNATURE) signature: String,
                      @Body jsonBody: String): Single<Response<String>>

}
