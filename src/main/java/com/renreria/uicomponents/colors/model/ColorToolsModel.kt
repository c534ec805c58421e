/*
 * Holds the whole color tools state and saves it to a Parcel: current color, editable palette
 * beside its defaults, page, selection, last clicked item, active tool and last picker.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances through that constructor. paletteColorsModified compares the editable palette with its
 * defaults.
 */
package com.renreria.uicomponents.colors.model

import android.os.Parcel
import android.os.Parcelable
import com.renreria.uicomponents.common.KParcelable
import com.renreria.uicomponents.common.writeEnum

data class ColorToolsModel(
    var currentColor: HsvColor,
    var paletteColors: MutableList<HsvColor>,
    val paletteDefaultColors: List<HsvColor>,
    var palettePage: Int,
    var paletteSelectionIndex: Int,
    var lastClickedItemInPalette: Int,
    var currentToolState: ColorToolsState,
    var lastSelectedPicker: ColorToolsState
) : KParcelable {

    /**
     * Reads fields in the same order writeToParcel writes them. A missing color or list fails its
     * non-null assertion, while a missing tool state falls back to the palette or the wheel.
     */
    constructor(parcel: Parcel) : this(
        currentColor = parcel.readParcelable(HsvColor::class.java.classLoader)!!,
        paletteColors = parcel.createTypedArrayList(HsvColor.CREATOR)!!,
        paletteDefaultColors = parcel.createTypedArrayList(HsvColor.CREATOR)!!,
        palettePage = parcel.readInt(),
        paletteSelectionIndex = parcel.readInt(),
        lastClickedItemInPalette = parcel.readInt(),
        currentToolState = parcel.readToolState() ?: ColorToolsState.COLOR_PALETTE,
        lastSelectedPicker = parcel.readToolState() ?: ColorToolsState.HSV_WHEEL
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(currentColor, flags)
        dest.writeTypedList(paletteColors)
        dest.writeTypedList(paletteDefaultColors)
        dest.writeInt(palettePage)
        dest.writeInt(paletteSelectionIndex)
        dest.writeInt(lastClickedItemInPalette)
        dest.writeEnum(currentToolState)
        dest.writeEnum(lastSelectedPicker)
    }

    val paletteColorsModified: Boolean
        get() {
            // The size check comes first so the indexed lookup below stays in range. For example,
            // palette [red, blue] against defaults [red, green] returns true at index 1, and equal
            // lists return false.
            if (paletteColors.size != paletteDefaultColors.size) {
                return true
            }
            paletteColors.forEachIndexed { index, hsvColor ->
                if (hsvColor != paletteDefaultColors[index]) {
                    return true
                }
            }
            return false
        }

    companion object {
        // A negative ordinal stands for a missing state
        private fun Parcel.readToolState() : ColorToolsState? {
            val index = readInt()
            return if (index >= 0) ColorToolsState.values()[index] else null
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ColorToolsModel> {
            override fun createFromParcel(source: Parcel) = ColorToolsModel(source)

            override fun newArray(size: Int) = arrayOfNulls<ColorToolsModel>(size)
        }
    }

}
