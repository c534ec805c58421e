/*
 * Holds the drawing toolbar's UI state as LiveData: the active toolbar item, whether the pen popup
 * and the color palette are showing, the chosen pen, whether a palette color was picked, and the
 * current color. The init block loads the pen and the color from ColorToolsRepository and sets
 * every flag to false. setSelectedTool turns toolbar taps into state changes, and setSelectedColor
 * saves a palette pick to the repository before publishing it. Each mutable field sits behind a
 * read-only public view, so only this class can change state.
 */
package com.renreria.mate.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.colors.ColorToolsRepository
import com.renreria.mate.preferences.inktools.ToolType

class ToolsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The active toolbar item. It starts as DRAWING_TOOL and changes only through setSelectedTool.
     */
    private val internalSelectedToolBarItem: MutableLiveData<ToolType?> = MutableLiveData()
    private val internalDrawingToolPopupVisible: MutableLiveData<Boolean?> = MutableLiveData()
    private val internalColorToolPaletteVisible: MutableLiveData<Boolean?> = MutableLiveData()
    private val internalDrawingToolSelected: MutableLiveData<ToolType?> = MutableLiveData()
    private val internalColorPaletteColorSelected: MutableLiveData<Boolean?> = MutableLiveData()
    private val internalCurrentColor: MutableLiveData<Int> = MutableLiveData()
    /**
     * Assigned as the first step of init, before any other initializer reads it.
     */
    private lateinit var colorsRepository: ColorToolsRepository

    val selectedToolBarItem: LiveData<ToolType?> = internalSelectedToolBarItem
    val drawingToolPopupVisible: LiveData<Boolean?> = internalDrawingToolPopupVisible
    val colorToolPaletteVisible: LiveData<Boolean?> = internalColorToolPaletteVisible

    /**
     * LiveData which contains the [ToolType] of the selected drawing tool (FOUNTAIN_PEN, ROLLER_BALL or MARKER).
     */
    val drawingToolSelected: LiveData<ToolType?> = internalDrawingToolSelected
    val colorPaletteColorSelected: LiveData<Boolean?> = internalColorPaletteColorSelected

    /**
     * Reloaded from the repository on each setSelectedColor call, so it stays unset until the
     * first color is picked.
     */
    private lateinit var colors: List<Int>

    val currentColor: LiveData<Int> = internalCurrentColor

    /**
     * Both visibility flags must start as false. The open and close methods compare against
     * exactly true or false, and the toggles use ?.not(), which would keep a null as null.
     */
    init {
        val application = getApplication<Application>()
        colorsRepository = ColorToolsRepository(application)
        internalDrawingToolPopupVisible.value = false
        internalColorToolPaletteVisible.value = false
        internalSelectedToolBarItem.value = ToolType.DRAWING_TOOL
        internalDrawingToolSelected.value = colorsRepository.lastSelectedTool
        internalColorPaletteColorSelected.value = false
        internalCurrentColor.value = colorsRepository.toolColor
    }

    /**
     * A pen type only changes the chosen pen. COLOR makes the color item active and flips the
     * palette, so a second tap hides it. If the active item is neither SELECTION nor ERASER,
     * DRAWING_TOOL flips the pen popup but leaves the active item alone; coming from SELECTION or
     * ERASER it only makes the drawing item active again. Any other type is ignored.
     */
    fun setSelectedTool(selectedTool: ToolType) {
        when (selectedTool) {
            ToolType.FOUNTAIN_PEN, ToolType.MARKER, ToolType.ROLLER_BALL -> {
                internalDrawingToolSelected.value = selectedTool
            }

            ToolType.COLOR -> {
                internalSelectedToolBarItem.value = ToolType.COLOR
                toggleColorPaletteState()
            }

            ToolType.DRAWING_TOOL -> {
                if (internalSelectedToolBarItem.value != ToolType.SELECTION && internalSelectedToolBarItem.value != ToolType.ERASER) {
                    toggleDrawingToolState()
                } else {
                    internalSelectedToolBarItem.value = ToolType.DRAWING_TOOL
                }
            }

            ToolType.ERASER -> internalSelectedToolBarItem.value = ToolType.ERASER
            ToolType.SELECTION -> internalSelectedToolBarItem.value = ToolType.SELECTION
            else -> {}
        }
    }

    /**
     * index selects from the repository's default RGB list, and an index outside that list makes
     * get throw. The color and the index are saved before observers hear of them, so index 2
     * stores colors[2] as toolColor and 2 as lastSelectedColorIndex. The result is true on every
     * path that returns.
     */
    fun setSelectedColor(index: Int): Boolean {
        colors = colorsRepository.defaultColorsRgb
        colorsRepository.toolColor = colors.get(index)
        colorsRepository.lastSelectedColorIndex = index
        internalCurrentColor.value = colors.get(index)
        internalColorPaletteColorSelected.value = true
        return true
    }

    /**
     * Writes false only when the value is true, so observers never receive a repeated false.
     */
    fun closeColorPalette() {
        if (internalColorToolPaletteVisible.value == true) {
            internalColorToolPaletteVisible.value = false
        }
    }

    fun closeDrawingToolPopup() {
        if (internalDrawingToolPopupVisible.value == true) {
            internalDrawingToolPopupVisible.value = false
        }
    }

    /**
     * Opens only from an exact false; a null state is left as it is.
     */
    fun openColorPalette() {
        if (internalColorToolPaletteVisible.value == false) {
            internalColorToolPaletteVisible.value = true
        }
    }

    fun openDrawingToolPopup() {
        if (internalDrawingToolPopupVisible.value == false) {
            internalDrawingToolPopupVisible.value = true
        }
    }

    private fun toggleColorPaletteState() {
        internalColorToolPaletteVisible.value = internalColorToolPaletteVisible.value?.not()
    }

    private fun toggleDrawingToolState() {
        internalDrawingToolPopupVisible.value = internalDrawingToolPopupVisible.value?.not()
    }
}
