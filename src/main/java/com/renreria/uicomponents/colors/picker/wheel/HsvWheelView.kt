/*
 * Defines sizing and touch constants for the wheel view; the unpressed pointer ratio is 0.37 of
 * the pressed one, 0.400 × 0.37 = 0.148.
 */
package com.renreria.uicomponents.colors.picker.wheel

private const val PADDING_TO_WIDTH_RATIO = .045f
private const val EXTRA_SUPER = "super"
private const val EXTRA_COLOR = "color"

private const val TOUCH_DISTANCE_THRESHOLD = 4
private const val SATURATION_TO_HUE_CIRCLE_RATIO = .704
private const val HUE_INNER_TO_OUTER_CIRCLE_RATIO = .765
private const val PRESSED_POINTER_TO_HUE_CIRCLE_RATIO = .400f
private const val UNPRESSED_POINTER_TO_HUE_CIRCLE_RATIO = (PRESSED_POINTER_TO_HUE_CIRCLE_RATIO * 0.37f)
private const val COLOR_POINTER_STROKE_WIDTH_DP = 2f
