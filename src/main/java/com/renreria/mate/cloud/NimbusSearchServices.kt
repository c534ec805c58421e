package com.renreria.mate.cloud

import com.renreria.mate.cloud.model.NimbusSearchResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Contract defining supported Nimbus API.
 */
interface NimbusSearchServices {
    /**
     * Represents the `GET /plain-text` operation.
     */
    @GET("plain-text")
    fun search(
        @Query("query") query: String,
        @Query("take") take: Int? = 100,
        @Query("page") page: Int? = 1,
        @Query("applicationName") applicationName: String? = null
    ): Call<NimbusSearchResult?>
}
