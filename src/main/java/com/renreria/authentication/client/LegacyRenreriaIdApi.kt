package com.renreria.authentication.client

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

private const val URL_PATH_API = "api"
private const val URL_PATH_RENRERIA_ID = "renreria-id-ui"

/**
 * Public, unlike the signature name, so these query names can be used outside this file.
 */
const val URL_QUERY_SID = "sid"
private const val URL_QUERY_SIGNATURE = "signature"
const val URL_QUERY_TIMESTAMP = "timestamp"

private const val CONTENT_TYPE = "Content-Type: application/json; charset=utf-8"

/**
 * Interface of RenreriaID legacy backend requests. These are key for assets related requests.
 */
interface LegacyRenreriaIdApi {
    /**
     * Resolves to the relative path renreria-id-ui/api/request-session against the client's base URL.
     */
    @GET("$URL_PATH_RENRERIA_ID/$URL_PATH_API/request-session")
    fun getSessionIdentifier(): Single<Response<String>>

    /**
     * The body is JSON that is already serialized into a String, so this header declares it as
     * UTF-8 JSON.
     */
    @Headers(CONTENT_TYPE)
    @POST("$URL_PATH_RENRERIA_ID/$URL_PATH_API/create-asset")
    fun registerAsset(
        @Query(URL_QUERY_SID) bearerSid: String,
        @Query(URL_QUERY_TIMESTAMP) timestamp: String,
        @Query(URL_QUERY_SIGNATURE) signature: String,
        @Body jsonBody: String
    ): Single<Response<String>>
}
