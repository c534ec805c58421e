package com.renreria.mate.colors

import android.content.Context
import androidx.core.content.ContextCompat
import com.renreria.mate.R
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.inktools.ToolType
import com.renreria.mate.util.Utils
import com.renreria.uicomponents.colors.model.HsvColor

/**
 * Builds a fixed nine-color palette and exposes color state stored in device preferences.
 */
class ColorToolsRepository(context: Context) {

    private val devicePreferences: DevicePreferences

    init {
        devicePreferences = Preferences.getDevicePreferences(context)
    }

    val defaultColors:List<HsvColor>
    val defaultColorsRgb:List<Int>

    companion object {
        private const val COLORS_COUNT = 9
        private const val COLOR_PALETTE_ROWS = 3
        // 9 / 3 = 3 columns.
        private const val COLOR_PALETTE_COLS = COLORS_COUNT / COLOR_PALETTE_ROWS

        const val NO_COLOR_SELECTED_INDEX = -1
        // The last slot, index 8.
        const val DEFAULT_COLOR_INDEX = COLORS_COUNT-1
    }

    init {
        // Slots the resource array doesn't fill keep this gray. Entries past the ninth are
        // ignored.
        val noColor = ContextCompat.getColor(context, R.color.medium_gray)
        val colors = context.resources.obtainTypedArray(R.array.tool_colors)

        val colorsList = ArrayList<HsvColor>(COLORS_COUNT)
        //fill every slot with the placeholder color first
        for (index in 0 until COLORS_COUNT){
            colorsList.add(HsvColor.fromRgb(noColor))
        }

        //fill every slot with the placeholder color first
        val rgbColorList = ArrayList<Int>(COLORS_COUNT)
        for (index in 0 until COLORS_COUNT){
            rgbColorList.add(noColor)
        }

        //overwrite slots with the colors defined in resources
        for (index in 0..COLORS_COUNT-1) {
            if (index < colors.length()){
                // Falls back to the gray if the entry isn't a color.
                rgbColorList[index] = colors.getColor(index, noColor)
                colorsList[index] = HsvColor.fromRgb(rgbColorList[index])
            }
        }
        // The typed array is released once read and not used afterwards.
        colors.recycle()

        defaultColors = colorsList
        defaultColorsRgb = rgbColorList
    }

    /**
     * Outside the Bravetec variant, always returns 8. Within it, returns the stored index. If
     * none is stored, it returns the palette position of the stored sync color, or 8 when that
     * color isn't in the palette.
     */
    fun getSelectionIndex(): Int {
        var lastColorIndex = lastSelectedSyncInkColorIndex
        val defaultSelectionNum = DEFAULT_COLOR_INDEX
        val bravetecVariant = Utils.isBravetecVariant()
        if (bravetecVariant) {
            if (lastColorIndex == NO_COLOR_SELECTED_INDEX) {
                val color = syncInkColor
                var index = defaultColorsRgb.indexOf(color)
                lastColorIndex =
                        if(index!=NO_COLOR_SELECTED_INDEX) index else defaultSelectionNum //fall back to the default index if the stored color is not in the palette
            }
        }

        return if(bravetecVariant) lastColorIndex else defaultSelectionNum
    }

    var syncInkColor: Int
        get() = devicePreferences.getSyncInkColor()
        set(value) { devicePreferences.setSyncInkColor(value)}
    val lastSelectedSyncInkColorIndex:Int
        get() = devicePreferences.getLastSelectedInkColorIndex()
    fun setLastSelectedInkColorIndex(colorIndex: Int) = devicePreferences.setLastSelectedInkColorIndex(colorIndex)

    var toolColor:Int
        get() = devicePreferences.getToolColor()
        set(value) {devicePreferences.setToolColor(value)}
    var lastSelectedColorIndex:Int
        get() =  devicePreferences.getLastSelectedColorIndex()
        set(value) {devicePreferences.setLastSelectedColorIndex(value)}
    var lastSelectedTool: ToolType
        get() = devicePreferences.getLastSelectedTool()
        set(value) { devicePreferences.setLastSelectedTool(value) }

}
