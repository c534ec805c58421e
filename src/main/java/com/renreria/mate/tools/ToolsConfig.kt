/*
 * Holds the drawing-tool settings as one shared object. initValues parses a JSON asset into
 * ToolValues, and every other member reads that parsed object. Each set*PathBuilderPropertyConfig
 * function sends two things to a speed or pressure path builder that the caller owns: one tool's
 * width curve, scaled by the caller's factor, and a normalization range. The shared paints and the
 * fine tip's device-dependent pressure range also come from VALUES, so initValues must run before
 * any of these members is first used. The public members are @JvmStatic so Java code can call them
 * as static methods.
 */
package com.renreria.mate.tools

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import com.google.gson.Gson
import com.tom_roush.pdfbox.util.Charsets
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.ink.boundary.BoundaryBuilder
import com.renreria.ink.path.PathBuilder
import com.renreria.ink.path.PressurePathBuilder
import com.renreria.ink.path.SpeedPathBuilder
import com.renreria.ink.rasterization.SolidColorBrush
import com.renreria.ink.rasterization.StrokePaint
import java.io.IOException

object ToolsConfig {

    /**
     * Log tag built from the object's simple class name; only the fallback message in initValues
     * uses it.
     */
    private val TAG: String = ToolsConfig::class.java.simpleName

    /**
     * Opened through the context's AssetManager, so the JSON is packaged with the app rather than
     * read from device storage.
     */
    private const val CONFIGURATIONS_FILE = "tools_config.json"

    /**
     * Fixed 0 to 1 input range given to the pressure builders of every tool except the fine tip,
     * whose range can depend on the device type.
     */
    private const val PRESSURE_NORMALIZATION_MIN = 0.0f
    private const val PRESSURE_NORMALIZATION_MAX = 1.0f

    /**
     * Assigned only by initValues; any read before that throws
     * UninitializedPropertyAccessException, and all config functions and the lazy stroke paints
     * read it.
     */
    lateinit var VALUES: ToolValues

    /**
     * Calling this again replaces VALUES, but paints already built by their lazy initializers keep
     * the colour they read on first access.
     */
    fun initValues(context: Context) {
        VALUES = try {
            // A plain Gson instance is used, with no custom type adapters or naming policy
            // registered.
            Gson().fromJson(loadJSONFromAsset(context), ToolValues::class.java)
        } catch (e: IOException) {
            // Only an IOException from opening or reading the asset reaches here; the app then
            // runs on the defaults from ToolValues' own constructor.
            Log.e(TAG, "$CONFIGURATIONS_FILE  missing or corrupted")
            ToolValues()
        }
    }

    private fun loadJSONFromAsset(context: Context): String {
        val assetParams = context.assets.open(CONFIGURATIONS_FILE)
        val size = assetParams.available()
        val buffer = ByteArray(size)
        assetParams.read(buffer)
        assetParams.close()
        // The bytes are decoded as UTF-8, so the asset must be stored in that encoding.
        return String(buffer, Charsets.UTF_8)
    }

    /**
     * The eraser paint is always white and reads nothing from VALUES, so it works even before
     * initValues has run.
     */
    @JvmStatic
    val eraserPaint: StrokePaint by lazy { StrokePaint(SolidColorBrush()).also { it.color = Color.WHITE } }
    /**
     * The colour is read from VALUES once, on first access; a later initValues leaves this shared
     * paint unchanged.
     */
    @JvmStatic
    val strokePaint: StrokePaint by lazy { StrokePaint(SolidColorBrush()).also { it.color = VALUES.DEFAULT_STROKE_COLOR } }
    /**
     * An android.graphics.Paint in the same default colour with antialiasing on, unlike the two
     * ink StrokePaint objects above.
     */
    @JvmStatic
    val strokePathPaint: Paint by lazy {
        Paint().apply {
            color = VALUES.DEFAULT_STROKE_COLOR
            isAntiAlias = true
        }
    }
    /**
     * A single PaintConfig shared by all callers and created on first access.
     */
    @JvmStatic
    val paintConfig: PaintConfig by lazy { PaintConfig() }

    /**
     * Returns a new builder on each call, so callers share no boundary state; only the flattening
     * tolerance comes from VALUES.
     */
    @JvmStatic
    fun createBoundaryBuilder(): BoundaryBuilder = BoundaryBuilder().also {
        it.setFlatteningTolerance(VALUES.BOUNDARY_FLATTENING_TOLERANCE)
    }

    /**
     * Width follows a power curve driven by drawing speed. All four width values are multiplied by
     * scale, so MIN_VALUE 1.0 at scale 2 gives a narrowest width of 2.0, while FUNCTION and FLIP
     * pass through unscaled.
     */
    @JvmStatic
    fun setRollerBallSpeedPathBuilderPropertyConfig(speedPathBuilder: SpeedPathBuilder, scale: Float) {
        speedPathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.rollerBallSpeedPathBuilder.MIN_VALUE * scale,
            VALUES.rollerBallSpeedPathBuilder.MAX_VALUE * scale,
            VALUES.rollerBallSpeedPathBuilder.INITIAL_VALUE * scale,
            VALUES.rollerBallSpeedPathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.rollerBallSpeedPathBuilder.FUNCTION,
            VALUES.rollerBallSpeedPathBuilder.FLIP
        )

        // Speed tools take their input range from VALUES, unlike most pressure tools, which use
        // the fixed 0 to 1 range.
        speedPathBuilder.setNormalizationConfig(
            VALUES.rollerBallSpeedPathBuilder.MIN_NORMALIZED_VALUE,
            VALUES.rollerBallSpeedPathBuilder.MAX_NORMALIZED_VALUE
        )
    }

    /**
     * Same kind of width curve as the speed variant, but driven by stylus pressure; scale
     * multiplies only the four width values.
     */
    @JvmStatic
    fun setRollerBallPressurePathBuilderPropertyConfig(pressurePathBuilder: PressurePathBuilder, scale: Float){
        pressurePathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.rollerBallPressurePathBuilder.MIN_VALUE * scale,
            VALUES.rollerBallPressurePathBuilder.MAX_VALUE * scale,
            VALUES.rollerBallPressurePathBuilder.INITIAL_VALUE * scale,
            VALUES.rollerBallPressurePathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.rollerBallPressurePathBuilder.FUNCTION,
            VALUES.rollerBallPressurePathBuilder.FLIP
        )

        pressurePathBuilder.setNormalizationConfig(PRESSURE_NORMALIZATION_MIN, PRESSURE_NORMALIZATION_MAX)
    }


    /**
     * Fountain-pen version of the speed setup. For example, a MAX_VALUE of 3.0 at scale 0.5
     * becomes 1.5.
     */
    @JvmStatic
    fun setFountainPenSpeedPathBuilderPropertyConfig(speedPathBuilder: SpeedPathBuilder, scale: Float) {
        speedPathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.fountainPenSpeedPathBuilder.MIN_VALUE * scale,
            VALUES.fountainPenSpeedPathBuilder.MAX_VALUE * scale,
            VALUES.fountainPenSpeedPathBuilder.INITIAL_VALUE * scale,
            VALUES.fountainPenSpeedPathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.fountainPenSpeedPathBuilder.FUNCTION,
            VALUES.fountainPenSpeedPathBuilder.FLIP
        )

        speedPathBuilder.setNormalizationConfig(
            VALUES.fountainPenSpeedPathBuilder.MIN_NORMALIZED_VALUE,
            VALUES.fountainPenSpeedPathBuilder.MAX_NORMALIZED_VALUE
        )
    }

    /**
     * Reads fountainPenPressurePathBuilder; normalization stays at 0 to 1 no matter which device
     * produced the input.
     */
    @JvmStatic
    fun setFountainPenPressurePathBuilderPropertyConfig(pressurePathBuilder: PressurePathBuilder, scale: Float) {
        pressurePathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.fountainPenPressurePathBuilder.MIN_VALUE * scale,
            VALUES.fountainPenPressurePathBuilder.MAX_VALUE * scale,
            VALUES.fountainPenPressurePathBuilder.INITIAL_VALUE * scale,
            VALUES.fountainPenPressurePathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.fountainPenPressurePathBuilder.FUNCTION,
            VALUES.fountainPenPressurePathBuilder.FLIP
        )
        
        pressurePathBuilder.setNormalizationConfig(PRESSURE_NORMALIZATION_MIN, PRESSURE_NORMALIZATION_MAX)
    }


    /**
     * The marker's speed range comes from markerSpeedPathBuilder, so editing the JSON changes
     * which speeds map to the ends of the width curve.
     */
    @JvmStatic
    fun setMarkerSpeedPathBuilderPropertyConfig(speedPathBuilder: SpeedPathBuilder, scale: Float) {
        speedPathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.markerSpeedPathBuilder.MIN_VALUE * scale,
            VALUES.markerSpeedPathBuilder.MAX_VALUE * scale,
            VALUES.markerSpeedPathBuilder.INITIAL_VALUE * scale,
            VALUES.markerSpeedPathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.markerSpeedPathBuilder.FUNCTION,
            VALUES.markerSpeedPathBuilder.FLIP
        )

        speedPathBuilder.setNormalizationConfig(
            VALUES.markerSpeedPathBuilder.MIN_NORMALIZED_VALUE,
            VALUES.markerSpeedPathBuilder.MAX_NORMALIZED_VALUE
        )
    }

    /**
     * Marker pressure curve scaled by scale, normalized over the fixed 0 to 1 range.
     */
    @JvmStatic
    fun setMarkerPressurePathBuilderPropertyConfig(pressurePathBuilder: PressurePathBuilder, scale: Float) {
        pressurePathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.markerPressurePathBuilder.MIN_VALUE * scale,
            VALUES.markerPressurePathBuilder.MAX_VALUE * scale,
            VALUES.markerPressurePathBuilder.INITIAL_VALUE * scale,
            VALUES.markerPressurePathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.markerPressurePathBuilder.FUNCTION,
            VALUES.markerPressurePathBuilder.FLIP
        )

        pressurePathBuilder.setNormalizationConfig(PRESSURE_NORMALIZATION_MIN, PRESSURE_NORMALIZATION_MAX)
    }

    /**
     * The fine tip speed setup ignores the configured FLIP and always passes true.
     */
    @JvmStatic
    fun setFineTipSpeedPathBuilderPropertyConfig(speedPathBuilder: SpeedPathBuilder, scale: Float) {
        speedPathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.fineTipSpeedPathBuilder.MIN_VALUE * scale,
            VALUES.fineTipSpeedPathBuilder.MAX_VALUE * scale,
            VALUES.fineTipSpeedPathBuilder.INITIAL_VALUE * scale,
            VALUES.fineTipSpeedPathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.fineTipSpeedPathBuilder.FUNCTION,
            true)

        speedPathBuilder.setNormalizationConfig(
            VALUES.fineTipSpeedPathBuilder.MIN_NORMALIZED_VALUE,
            VALUES.fineTipSpeedPathBuilder.MAX_NORMALIZED_VALUE
        )
    }

    /**
     * This is the only config function that takes a device type: the width curve comes from
     * fineTipPressurePathBuilder, and the input range is picked per device by the two helpers
     * below.
     */
    @JvmStatic
    fun setFineTipPressurePathBuilderPropertyConfig(pressurePathBuilder: PressurePathBuilder, scale: Float, deviceType: InkDeviceType?) {
        // Flip is always false here, whatever fineTipPressurePathBuilder.FLIP holds.
        pressurePathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.fineTipPressurePathBuilder.MIN_VALUE * scale,
            VALUES.fineTipPressurePathBuilder.MAX_VALUE * scale,
            VALUES.fineTipPressurePathBuilder.INITIAL_VALUE * scale,
            VALUES.fineTipPressurePathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.fineTipPressurePathBuilder.FUNCTION,
            false)

        // For example, BAMBOO_SLATE uses the BAMBOO_SLATE minimum and maximum values from VALUES,
        // while null or any other type gets 0 to 1.
        pressurePathBuilder.setNormalizationConfig(
            getMinNormalizedValue(deviceType),
            getMaxNormalizedValue(deviceType)
        )
    }

    /**
     * Eraser width from speed, scaled like the other tools, with the normalization range read from
     * eraserSpeedPathBuilder.
     */
    @JvmStatic
    fun setEraserSpeedPathBuilderPropertyConfig(eraserSpeedPathBuilder: SpeedPathBuilder, scale: Float) {
        eraserSpeedPathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.eraserSpeedPathBuilder.MIN_VALUE * scale,
            VALUES.eraserSpeedPathBuilder.MAX_VALUE * scale,
            VALUES.eraserSpeedPathBuilder.INITIAL_VALUE * scale,
            VALUES.eraserSpeedPathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.eraserSpeedPathBuilder.FUNCTION,
            VALUES.eraserSpeedPathBuilder.FLIP
        )

        eraserSpeedPathBuilder.setNormalizationConfig(
            VALUES.eraserSpeedPathBuilder.MIN_NORMALIZED_VALUE,
            VALUES.eraserSpeedPathBuilder.MAX_NORMALIZED_VALUE
        )
    }

    @JvmStatic
    fun setEraserPressurePathBuilderPropertyConfig(eraserPressurePathBuilder: PressurePathBuilder, scale: Float) {
       // The minimum and maximum widths are multiplied by scale and then by 10, but the initial
       // and final widths only by scale. With MIN_VALUE 1, MAX_VALUE 2 and scale 1.5, the range is
       // 15 to 30, while an INITIAL_VALUE of 1 becomes 1.5.
       eraserPressurePathBuilder.setPropertyConfig(
            PathBuilder.PropertyName.Width,
            VALUES.eraserPressurePathBuilder.MIN_VALUE * scale * 10f,
            VALUES.eraserPressurePathBuilder.MAX_VALUE * scale * 10f,
            VALUES.eraserPressurePathBuilder.INITIAL_VALUE * scale,
            VALUES.eraserPressurePathBuilder.FINAL_VALUE * scale,
            PathBuilder.PropertyFunction.Power,
            VALUES.eraserPressurePathBuilder.FUNCTION,
           VALUES.eraserPressurePathBuilder.FLIP
        )

        // The eraser uses the same fixed 0 to 1 pressure range as the other tools apart from the
        // fine tip.
        eraserPressurePathBuilder.setNormalizationConfig(PRESSURE_NORMALIZATION_MIN, PRESSURE_NORMALIZATION_MAX)
    }

    /**
     * Three device types have their own minimum; null and every other InkDeviceType fall back to
     * 0.
     */
    private fun getMinNormalizedValue(deviceType: InkDeviceType?): Float =
            when (deviceType) {
                InkDeviceType.BAMBOO_SPARK -> VALUES.BAMBOO_SPARK_MIN_NORMALIZATION_VALUE
                InkDeviceType.INTUOS_PRO -> VALUES.INTUOS_PRO_MIN_NORMALIZATION_VALUE
                InkDeviceType.BAMBOO_SLATE -> VALUES.BAMBOO_SLATE_MIN_NORMALIZATION_VALUE
                else -> PRESSURE_NORMALIZATION_MIN
            }


    /**
     * Mirrors getMinNormalizedValue for the upper bound and falls back to 1, so each device gets
     * both bounds from the same group of values.
     */
    private fun getMaxNormalizedValue(deviceType: InkDeviceType?): Float {
        return when (deviceType) {
            InkDeviceType.BAMBOO_SPARK -> VALUES.BAMBOO_SPARK_MAX_NORMALIZATION_VALUE
            InkDeviceType.INTUOS_PRO -> VALUES.INTUOS_PRO_MAX_NORMALIZATION_VALUE
            InkDeviceType.BAMBOO_SLATE -> VALUES.BAMBOO_SLATE_MAX_NORMALIZATION_VALUE
            else -> PRESSURE_NORMALIZATION_MAX
        }
    }

}
