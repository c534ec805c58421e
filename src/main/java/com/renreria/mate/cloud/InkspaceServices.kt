/*
 * Declares Retrofit GET calls that run semantic analysis on a document and request a video export
 * of it, both keyed by the document id.
 */
package com.renreria.mate.cloud

import com.renreria.mate.cloud.model.SemanticResult

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface InkspaceServices {
    /**
     * Retrofit leaves a null provider out of the query string.
     */
    @GET("/semantic")
    fun performSemanticAnalysis(@Query("locale") locale: String,
                                @Query("payload") documentUuid: String,
                                @Query("provider") provider: String? = null):
            Call<List<SemanticResult>>

    @GET("/api/export/requestvideo")
    fun inkToVideo(@Query("payload") documentUuid: String): Call<String>

    companion object {
        const val TEXT_RAZOR_PROVIDER = "textrazor"
    }
}
