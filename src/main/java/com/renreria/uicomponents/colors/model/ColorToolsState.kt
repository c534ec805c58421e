/*
 * Lists the three tools, the palette and two HSV pickers, each with a title string resource.
 */
package com.renreria.uicomponents.colors.model

import com.renreria.uicomponents.R

enum class ColorToolsState {
    /**
     * ColorToolsModel restores these by ordinal, so reordering them changes the meaning of
     * parcelled states.
     */
    COLOR_PALETTE, HSV_WHEEL, HSV_SLIDERS;

    internal val titleResId: Int
        get() = when (this) {
            COLOR_PALETTE -> R.string.tools_title_color_palette
            HSV_WHEEL -> R.string.tools_title_color_wheel
            HSV_SLIDERS -> R.string.tools_title_color_sliders
        }

    fun isPicker() =
        when (this) {
            ColorToolsState.COLOR_PALETTE -> false
            ColorToolsState.HSV_WHEEL -> true
            ColorToolsState.HSV_SLIDERS -> true
        }
}
