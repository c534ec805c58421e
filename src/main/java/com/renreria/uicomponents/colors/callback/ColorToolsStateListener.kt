/*
 * Callbacks that report changes to the tool state, current color, palette contents, palette
 * selection, clicked palette item and palette page, each passing only the new value.
 */
package com.renreria.uicomponents.colors.callback

import com.renreria.uicomponents.colors.model.ColorToolsState
import com.renreria.uicomponents.colors.model.HsvColor

interface ColorToolsStateListener {

    fun onColorToolsStateChanged(currentToolsState: ColorToolsState)

    fun onCurrentColorChanged(currentColor: HsvColor)

    fun onPaletteChanged(customPalette: List<HsvColor>)

    fun onPaletteSelectionChanged(itemIndex: Int)

    fun onPaletteItemClicked(itemIndex: Int)

    fun onPalettePageChanged(page: Int)

}
