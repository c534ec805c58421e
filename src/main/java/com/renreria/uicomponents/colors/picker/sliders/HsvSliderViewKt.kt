/*
 * Holds the pointer drawing sizes in dp and the hue gradient stops, which begin and end on red.
 */
package com.renreria.uicomponents.colors.picker.sliders

import android.graphics.Color

private const val POINTER_SHADOW_SIZE_DP: Float = 3F
private const val POINTER_STROKE_SIZE_DP: Float = 3F

private val HUE_GRADIENT_COLORS = intArrayOf(
    Color.RED, Color.YELLOW,
    Color.GREEN, Color.CYAN, Color.BLUE,
    Color.MAGENTA, Color.RED
)
