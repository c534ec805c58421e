/*
 * Bundles a success flag with an optional point, a selection stroke and a list of strokes.
 */
package com.renreria.mate.edit

import com.renreria.mate.cloud.manager.Stroke

data class PasteSelectionData(
    val isSuccessful: Boolean,
    val xPoint: Float = 0f,
    val yPoint: Float = 0f,
    val selectionStroke: Stroke? = null,
    val strokes: List<Stroke>? = null
)
