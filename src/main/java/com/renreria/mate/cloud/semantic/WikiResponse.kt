/*
 * Describes the JSON returned by a MediaWiki query as Gson-mapped classes: query holds pages and
 * redirects, each page carries its extract, images, title and full URL. Fields are nullable so
 * that keys absent from the response can stay null.
 */
package com.renreria.mate.cloud.semantic

import com.google.gson.annotations.SerializedName

data class WikiResponse(@SerializedName("query") val query: Query?) {
    /**
     * pages is a map keyed by string rather than a list, so callers reach each Page through its
     * values.
     */
    data class Query(@SerializedName("pages") val pages: Map<String, Page>?,
                     @SerializedName("redirects") val redirects: List<Redirect>?) {
        /**
         * An asked title that redirects, and the title of the page it leads to.
         */
        data class Redirect(@SerializedName("from") val from: String?,
                            @SerializedName("to") val to: String?)

        data class Page(@SerializedName("pageid") val pageid: Int,
                        @SerializedName("extract") val extract: String?,
                        @SerializedName("original") val original: Thumbnail?,
                        @SerializedName("thumbnail") val thumbnail: Thumbnail?,
                        @SerializedName("title") val title: String?,
                        @SerializedName("fullurl") val fullurl: String?) {
            /**
             * The same shape serves both the original image and the scaled thumbnail of a page.
             */
            data class Thumbnail(@SerializedName("height") val height: Int,
                                 @SerializedName("source") val source: String?,
                                 @SerializedName("width") val width: Int)
        }
    }
}
