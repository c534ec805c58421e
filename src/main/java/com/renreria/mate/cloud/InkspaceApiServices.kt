/*
 * Retrofit declarations for the text search endpoint and the two ink recognition endpoints, each
 * returning a Call for the caller to run.
 */
package com.renreria.mate.cloud

import com.renreria.mate.cloud.model.TextSearchResult

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Contract defining supported Inkspace APIs.
 */
interface InkspaceApiServices {
    /**
     * With encoded = true Retrofit does not URL-encode the value, so callers must pass an already
     * encoded search string.
     */
    @GET("textsearch")
    fun searchText(@Query(value = "searchStr", encoded = true) searchQuery: String?): Call<List<TextSearchResult>?>

    /**
     * Map entries are added next to the fixed type parameter, and the recognized text comes back
     * as one string.
     */
    @GET("recognized?type=formatless")
    fun inkToText(@QueryMap nodeIds: Map<String, String>, @Query("locale") locale: String?): Call<String>

    @GET("recognized?type=doc")
    fun inkToDoc(@QueryMap nodeIds: Map<String, String>, @Query("locale") locale: String?): Call<ResponseBody>
}
