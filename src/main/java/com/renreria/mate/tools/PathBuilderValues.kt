/*
 * Holds path-builder parameters read from JSON by Gson, whose @SerializedName keys map camelCase
 * names onto these uppercase properties. Every property has a default, so Kotlin also emits a
 * no-argument constructor, and Gson keeps these defaults for keys missing from the JSON.
 */
package com.renreria.mate.tools

import com.google.gson.annotations.SerializedName

data class PathBuilderValues(
        @SerializedName("minValue")
        val MIN_VALUE: Float = 1f,
        @SerializedName("maxValue")
        val MAX_VALUE: Float = 2f,
        @SerializedName("initialValue")
        val INITIAL_VALUE: Float = Float.NaN,
        @SerializedName("finalValue")
        val FINAL_VALUE: Float = Float.NaN,
        @SerializedName("functionParameter")
        val FUNCTION: Float = 1f,
        @SerializedName("flip")
        val FLIP: Boolean = false,
        @SerializedName("minNormalizationValue")
        val MIN_NORMALIZED_VALUE: Float = 0f,
        @SerializedName("maxNormalizationValue")
        val MAX_NORMALIZED_VALUE: Float = 1f
)
