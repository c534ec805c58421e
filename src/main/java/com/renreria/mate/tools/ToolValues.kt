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
        strokeWidthPercentage = 1.0f,
        baseStrokeWidthInMillimeters = 2.0f,
        opacityMultiplier = 1.0f,
        waveLengthScaling = true,
        traceSpeed = 0.0f,
        pressureKAdjustment = 4000.0f
    ),
    @SerializedName("rollerBallPressurePathBuilder")
    val rollerBallPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 1.0f,
        baseStrokeWidthInMillimeters = 2.0f,
        opacityMultiplier = 1.0f
    ),
    @SerializedName("fountainPenSpeedPathBuilder")
    val fountainPenSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 0.8f,
        baseStrokeWidthInMillimeters = 3.3f,
        minOpacity = 0.2f,
        maxOpacity = 0.8f,
        opacityMultiplier = 2.0f,
        waveLengthScaling = true,
        traceSpeed = 39.0f,
        pressureKAdjustment = 1000.0f
    ),
    @SerializedName("fountainPenPressurePathBuilder")
    val fountainPenPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 0.8f,
        baseStrokeWidthInMillimeters = 3.3f,
        minOpacity = 0.2f,
        maxOpacity = 0.8f,
        opacityMultiplier = 2.0f
    ),
    @SerializedName("markerSpeedPathBuilder")
    val markerSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 30.0f,
        baseStrokeWidthInMillimeters = 30.0f,
        minOpacity = 30.0f,
        maxOpacity = 30.0f,
        opacityMultiplier = 1.0f,
        waveLengthScaling = true,
        traceSpeed = 180.0f,
        pressureKAdjustment = 2100.0f
    ),
    @SerializedName("markerPressurePathBuilder")
    val markerPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 30.0f,
        baseStrokeWidthInMillimeters = 30.0f,
        minOpacity = 30.0f,
        maxOpacity = 30.0f,
        opacityMultiplier = 1.0f,
        waveLengthScaling = true
    ),
    @SerializedName("fineTipSpeedPathBuilder")
    val fineTipSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 0.5f,
        baseStrokeWidthInMillimeters = 1.0f,
        opacityMultiplier = 1.0f,
        traceSpeed = 0.0f,
        pressureKAdjustment = 4000.0f
    ),
    @SerializedName("fineTipPressurePathBuilder")
    val fineTipPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 1.0f,
        baseStrokeWidthInMillimeters = 2.0f,
        opacityMultiplier = 1.0f
    ),
    @SerializedName("eraserSpeedPathBuilder")
    val eraserSpeedPathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 5.0f,
        baseStrokeWidthInMillimeters = 50.0f,
        traceSpeed = 0.0f,
        pressureKAdjustment = 4000.0f
    ),
    @SerializedName("eraserPressurePathBuilder")
    val eraserPressurePathBuilder: PathBuilderValues = PathBuilderValues(
        strokeWidthPercentage = 5.0f,
        baseStrokeWidthInMillimeters = 50.0f
    )
)
