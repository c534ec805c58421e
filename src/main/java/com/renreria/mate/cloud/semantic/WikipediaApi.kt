/*
 * Declares one Retrofit suspend call to the api.php of a language-specific Wikipedia. It fetches
 * plain-text intro extracts, image data and page URLs for the given titles, and it follows
 * redirects.
 */
package com.renreria.mate.cloud.semantic

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface WikipediaApi {

    companion object {
        /**
         * The pipe that MediaWiki uses to join several values in one parameter, as in the prop and
         * piprop defaults.
         */
        const val QUERY_SEPARATOR = "|"
        const val BASE_URL = "https://wikipedia.org/w/"
        private const val WIKI_URL = "wikipedia.org/w/"
        private const val HTTPS = "https://"
        private const val LANG_CODE = "langCode"
    }

    @GET("$HTTPS{$LANG_CODE}.$WIKI_URL" + "api.php")
    suspend fun getTitlesInfo(
        @Path(LANG_CODE) langCode: String,
        @Query("titles") titles: String,
        @Query("pithumbsize") thumbSize: String,
        @Query("action") action: String = "query",
        @Query("format") format: String = "json",
        @Query("prop") prop: String = "pageimages|extracts|info",
        @Query("inprop") inprop: String = "url",
        @Query("piprop") piprop: String = "original|thumbnail",
        @Query("exintro") exintro: String = "1",
        @Query("explaintext") explaintext: String = "1",
        @Query("redirects") redirects: String = "1"
    ): Response<WikiResponse>
}
