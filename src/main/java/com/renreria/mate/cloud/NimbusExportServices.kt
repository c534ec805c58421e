package com.renreria.mate.cloud

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Contract defining supported Nimbus API.
 */
interface NimbusExportServices {
    /**
     * Representation of the `POST /export/{format}` operation.
     */
    @POST("export/{format}")
    fun exportDocuments(@Path("format") format: String, @Query("locale") locale: String? = null, @Body documentIds: List<String>): Call<ResponseBody>
}
