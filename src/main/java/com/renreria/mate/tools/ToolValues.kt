package com.renreria.mate.tools

import android.graphics.Color
import com.google.gson.annotations.SerializedName

/**
 * Tool values data class declaration
 *
 *
 * This data class holds the pressure normalization ranges of the supported devices, the default stroke settings
 * and the path builder values of each tool, for both speed and pressure based input.
 */
data class ToolValues(
    @SerializedName("bambooSparkMinNormalizationValue")
    val BAMBOO_SPARK_MIN_NORMALIZATION_VALUE: Float = 0.0f,
    @SerializedName("bambooSparkMaxNormalizationValue")
    val BAMBOO_SPARK_MAX_NORMALIZATION_VALUE: Float = 1024.0f,
    @SerializedName("bambooSlateMinNormalizedValue")
    val BAMBOO_SLATE_MIN_NORMALIZATION_VALUE: Float = 334.0f,
    @SerializedName("bambooSlateMaxNormalizedValue")
    val BAMBOO_SLATE_MAX_NORMALIZATION_VALUE: Float = 2047.0f,
    @SerializedName("intuosProMinNormalizationValue")
    val INTUOS_PRO_MIN_NORMALIZATION_VALUE: Float = 150.0f,
    @SerializedName("intuosProMaxNormalizationValue")
    val INTUOS_PRO_MAX_NORMALIZATION_VALUE: Float = 8192.0f,
    @SerializedName("speedMinMovement")
    @JvmField
    val SPEED_MIN_MOVEMENT: Float = 2.0f,
    @SerializedName("defaultStrokeColor")
    val DEFAULT_STROKE_COLOR: Int = Color.BLACK,
    @SerializedName("boundaryFlatteningTolerance")
    @JvmField
    val BOUNDARY_FLATTENING_TOLERANCE: Float = 0.025f,
    @SerializedName("rollerBallSpeedPathBuilder")
    val rollerBallSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 1.0f,
        MAX_VALUE = 2.0f,
        FUNCTION = 1.0f,
        FLIP = true,
        MIN_NORMALIZED_VALUE = 0.0f,
        MAX_NORMALIZED_VALUE = 4000.0f
    ),
    @SerializedName("rollerBallPressurePathBuilder")
    val rollerBallPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 1.0f,
        MAX_VALUE = 2.0f,
        FUNCTION = 1.0f
    ),
    @SerializedName("fountainPenSpeedPathBuilder")
    val fountainPenSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 0.8f,
        MAX_VALUE = 3.3f,
        INITIAL_VALUE = 0.2f,
        FINAL_VALUE = 0.8f,
        FUNCTION = 2.0f,
        FLIP = true,
        MIN_NORMALIZED_VALUE = 39.0f,
        MAX_NORMALIZED_VALUE = 1000.0f
    ),
    @SerializedName("fountainPenPressurePathBuilder")
    val fountainPenPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 0.8f,
        MAX_VALUE = 3.3f,
        INITIAL_VALUE = 0.2f,
        FINAL_VALUE = 0.8f,
        FUNCTION = 2.0f
    ),
    @SerializedName("markerSpeedPathBuilder")
    val markerSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 30.0f,
        MAX_VALUE = 30.0f,
        INITIAL_VALUE = 30.0f,
        FINAL_VALUE = 30.0f,
        FUNCTION = 1.0f,
        FLIP = true,
        MIN_NORMALIZED_VALUE = 180.0f,
        MAX_NORMALIZED_VALUE = 2100.0f
    ),
    @SerializedName("markerPressurePathBuilder")
    val markerPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 30.0f,
        MAX_VALUE = 30.0f,
        INITIAL_VALUE = 30.0f,
        FINAL_VALUE = 30.0f,
        FUNCTION = 1.0f,
        FLIP = true
    ),
    @SerializedName("fineTipSpeedPathBuilder")
    val fineTipSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 0.5f,
        MAX_VALUE = 1.0f,
        FUNCTION = 1.0f,
        MIN_NORMALIZED_VALUE = 0.0f,
        MAX_NORMALIZED_VALUE = 4000.0f
    ),
    @SerializedName("fineTipPressurePathBuilder")
    val fineTipPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 1.0f,
        MAX_VALUE = 2.0f,
        FUNCTION = 1.0f
    ),
    @SerializedName("eraserSpeedPathBuilder")
    val eraserSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 5.0f,
        MAX_VALUE = 50.0f,
        MIN_NORMALIZED_VALUE = 0.0f,
        MAX_NORMALIZED_VALUE = 4000.0f
    ),
    @SerializedName("eraserPressurePathBuilder")
    val eraserPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        MIN_VALUE = 5.0f,
        MAX_VALUE = 50.0f
    )
)
