package com.renreria.mate.numbuscloud.apis

import com.renreria.mate.numbuscloud.models.Will2Document

import retrofit2.http.GET
import retrofit2.http.Url

interface NimbusDownloadApi {
    /**
     * A full URL in will2JsonLink replaces the base URL, and a relative one resolves against it.
     */
    @GET
    suspend fun getWill2Document(@Url will2JsonLink : String) : Will2Document
}
