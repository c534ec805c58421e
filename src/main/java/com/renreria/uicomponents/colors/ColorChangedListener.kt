package com.renreria.uicomponents.colors

import com.renreria.uicomponents.colors.model.HsvColor

/**
 * Callback interface which should be implemented to receive color changes from the palette.
 */
interface ColorChangedListener {
    /**
     * Receives the newly selected color in HSV form.
     */
    fun onColorChanged(color: HsvColor)
}
