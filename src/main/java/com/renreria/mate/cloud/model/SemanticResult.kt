/*
 * Holds one semantic analysis result as Gson maps it from JSON: text fields such as label,
 * abstract and links, plus a bounding box of four floats.
 */
package com.renreria.mate.cloud.model

import com.google.gson.annotations.SerializedName

data class SemanticResult(
        @SerializedName("abstract") val abstractText: String?,
        @SerializedName("boundingBox") val boundingBox: BoundingBox,
        @SerializedName("image") val image: String?,
        @SerializedName("label") val label: String?,
        @SerializedName("relevantConcept") val relevantConcept: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("thumbnail") val thumbnail: String?) {

    /**
     * Placement of the result, given as x and y plus width and height.
     */
    data class BoundingBox(
            @SerializedName("height") val height: Float,
            @SerializedName("width") val width: Float,
            @SerializedName("x") val x: Float,
            @SerializedName("y") val y: Float)
}
