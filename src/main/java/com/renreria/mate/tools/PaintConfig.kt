/*
 * Keeps one brush that every configure call shares and applies it, with an ink color, to a
 * StrokePaint. createBrush must run first, or configure sets a null brush.
 */
package com.renreria.mate.tools

import com.renreria.ink.rasterization.SolidColorBrush
import com.renreria.ink.rasterization.StrokeBrush
import com.renreria.ink.rasterization.StrokePaint

class PaintConfig {
    companion object {
        const val TOOL_MARKER_ALPHA = 0.3f
    }

    private var brush: StrokeBrush? = null

    fun createBrush() {
        brush = SolidColorBrush()
    }

    @JvmOverloads
    fun configure(strokePaint: StrokePaint, inkColor: Int = ToolsConfig.VALUES.DEFAULT_STROKE_COLOR) {
        strokePaint.color = inkColor
        strokePaint.setStrokeBrush(brush)
        strokePaint.width = Float.NaN
    }
}
