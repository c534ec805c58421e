/*
 * Semantic entity read by Gson, with nullable descriptive fields and a bounding box.
 */
package com.renreria.mate.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key abstract is read into abstractText. Gson does not enforce Kotlin non-null types, so
 * a missing boundingBox still arrives as null.
 */
data class SemanticEntity(
        @SerializedName("abstract")
        val abstractText: String?,
        @SerializedName("boundingBox")
        val boundingBox: BoundingBox,
        @SerializedName("image")
        val image: String?,
        @SerializedName("label")
        val label: String?,
        @SerializedName("relevantConcept")
        val relevantConcept: String?,
        @SerializedName("url")
        val url: String?,
        @SerializedName("thumbnail")
        val thumbnail: String?
) {
    /**
     * Float position and size read from the x, y, width and height keys.
     */
    data class BoundingBox(
            @SerializedName("height")
            val height: Float,
            @SerializedName("width")
            val width: Float,
            @SerializedName("x")
            val x: Float,
            @SerializedName("y")
            val y: Float
    )
}
