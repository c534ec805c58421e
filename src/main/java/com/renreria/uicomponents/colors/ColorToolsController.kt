package com.renreria.uicomponents.colors

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.callback.ColorToolsStateListener
import com.renreria.uicomponents.colors.model.ColorToolsModel
import com.renreria.uicomponents.colors.model.ColorToolsState
import com.renreria.uicomponents.colors.model.ColorToolsState.COLOR_PALETTE
import com.renreria.uicomponents.colors.model.ColorToolsState.HSV_SLIDERS
import com.renreria.uicomponents.colors.model.ColorToolsState.HSV_WHEEL
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.palette.ColorPaletteFragment
import com.renreria.uicomponents.colors.picker.HsvPickerBaseFragment
import com.renreria.uicomponents.colors.picker.sliders.HsvSlidersPickerFragment
import com.renreria.uicomponents.colors.picker.wheel.HsvWheelPickerFragment

class ColorToolsController(private val view: ColorToolsFragment,
                                   val model: ColorToolsModel,
                                   private val fragmentManager: FragmentManager): ColorChangedListener, ColorPaletteFragment.PaletteListener {

    var colorToolsStateListener: ColorToolsStateListener? = null

    /**
     * Initialize view after the view is created.
     */
    fun init() {
        // Adds rather than replaces, so a second call would stack another fragment in the
        // container.
        fragmentManager.beginTransaction().add(
            view.childFragmentContainerId,
            getFragmentInstanceForState(model.currentToolState, model.currentColor)
        ).commit()
        view.updateToolbar(model)
    }

    /**
     * Switch HsvPickerFragment or SlidersPickerFragment and the context is preserved.
     * When the HSV wheel layout is being shown, the HSV slider layout will be loaded instead.
     */
    fun changePickerButtonClick() {
        if (model.currentToolState.isPicker()) {
            val fragment = getCurrentShownFragment() as? HsvPickerBaseFragment
            val switchToToolState =
                when (model.currentToolState) {
                    HSV_WHEEL -> ColorToolsState.HSV_SLIDERS
                    else -> ColorToolsState.HSV_WHEEL
                }
            // The picker's initialColor, not the mixed current color, seeds the new picker so the
            // reference color carries over when switching. model.currentColor is the fallback when
            // the shown fragment is not a picker.
            val fragmentInstance =
                getFragmentInstanceForState(switchToToolState,
                    fragment?.initialColor ?: model.currentColor)
            val trans = fragmentManager.beginTransaction()
            // Animations are chosen from the state before the switch, since currentToolState is
            // only updated below, after the transaction is built.
            if (model.currentToolState == HSV_WHEEL) {
                trans.setCustomAnimations(R.anim.vertical_enter, R.anim.vertical_exit)
            } else if (model.currentToolState == HSV_SLIDERS) {
                trans.setCustomAnimations(R.anim.vertical_enter_pop, R.anim.vertical_exit_pop)
            }
            trans.replace(view.childFragmentContainerId, fragmentInstance).commit()
            model.currentToolState = switchToToolState
            // Remembered so onShowPicker reopens the same picker kind when leaving the palette.
            model.lastSelectedPicker = model.currentToolState
            colorToolsStateListener?.onColorToolsStateChanged(model.currentToolState)
            view.updateToolbar(model)
        }
    }

    /**
     * Sets the current color for the last clicked palette item, selects it and opens the palette.
     */
    fun confirmButtonClick() {
        // lastClickedItemInPalette must be a valid index into paletteColors, or the indexed set
        // throws.
        model.paletteColors[model.lastClickedItemInPalette] = model.currentColor
        model.paletteSelectionIndex = model.lastClickedItemInPalette
        colorToolsStateListener?.onPaletteSelectionChanged(model.lastClickedItemInPalette)
        openPalette()
    }

    /**
     * Opens palette fragment and updates toolbar within view.
     */
    fun openPalette(withAnimation: Boolean = true) {
        model.currentToolState = COLOR_PALETTE
        val paletteFragment = ColorPaletteFragment.newInstance(model.currentColor, model.palettePage, model.paletteColors, model.paletteSelectionIndex)
        val trans = fragmentManager.beginTransaction()
        if (withAnimation) {
            trans.setCustomAnimations(R.anim.horizontal_enter_pop, R.anim.horizontal_exit_pop)
        }
        trans.replace(view.childFragmentContainerId, paletteFragment).commit()
        colorToolsStateListener?.onColorToolsStateChanged(model.currentToolState)
        view.updateToolbar(model)
    }

    /**
     * Returns current shown fragment in view
     */
    private fun getCurrentShownFragment():Fragment {
        // The last entry in the manager's fragment list is taken as the shown one, which holds
        // while every change goes through replace on the one container. An empty list throws, so
        // call this only after init() has added a fragment.
        return fragmentManager.fragments[fragmentManager.fragments.size - 1]
    }

    private fun getFragmentInstanceForState(state: ColorToolsState, initialColor: HsvColor):Fragment{
        return when (state) {
            // The palette ignores initialColor and always opens with the current color.
            COLOR_PALETTE -> ColorPaletteFragment.newInstance(model.currentColor, model.palettePage, model.paletteColors, model.paletteSelectionIndex)
            HSV_SLIDERS -> HsvSlidersPickerFragment.newInstance(initialColor, model.currentColor)
            HSV_WHEEL -> HsvWheelPickerFragment.newInstance(initialColor, model.currentColor)
        }
    }

    /**
     * Reset color tools: You see the last shown color on the top hsv palette as initial color.
     * As you change the color the initial changes to the new color. Reset jumps back to your latest color.
     */
    fun resetTools() {
        val fragment = getCurrentShownFragment()
        if (fragment is HsvPickerBaseFragment) {
            fragment.applyMixedColorToInitialColor()
        }
    }

    /**
     * Reset all custom color values to default.
     */
    fun resetColorsToDefault() {
        // A copy, so later writes to paletteColors in onCustomPaletteColorChanged never alter the
        // defaults.
        model.paletteColors = model.paletteDefaultColors.toMutableList()
        model.paletteSelectionIndex = NO_SELECTION
        model.palettePage = 0
        view.changeEnabledStateOfButton(ColorToolsFragment.PageButton.RESET, false)
        openPalette(false)
    }

    override fun onColorChanged(color: HsvColor) {
        model.currentColor = color
        colorToolsStateListener?.onCurrentColorChanged(color)
        // While a picker is shown, any color change clears the palette selection; in palette state
        // the selection stays.
        if (model.currentToolState.isPicker()) {
            model.paletteSelectionIndex = NO_SELECTION
            colorToolsStateListener?.onPaletteSelectionChanged(NO_SELECTION)
        }
    }

    /**
     * Open the last selected color picker.
     */
    override fun onShowPicker() {
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.horizontal_enter, R.anim.horizontal_exit)
                .replace(view.childFragmentContainerId, getFragmentInstanceForState(model.lastSelectedPicker, model.currentColor))
                .commit()
        model.currentToolState = model.lastSelectedPicker
        colorToolsStateListener?.onColorToolsStateChanged(model.currentToolState)
        view.updateToolbar(model)
    }

    /**
     * Select a color palette item.
     *
     * @param position the position of the palette item
     */
    override fun onPaletteSelectionChanged(position: Int, colorEmpty:Boolean) {
        // only non-empty items become selected
        if (!colorEmpty) {
            model.paletteSelectionIndex = position
            colorToolsStateListener?.onPaletteSelectionChanged(position)
        }
        // Recorded even for empty slots, since confirmButtonClick writes the current color into
        // this position.
        model.lastClickedItemInPalette = position
        colorToolsStateListener?.onPaletteItemClicked(position)
    }

    /**
     * Pick a color palette item page.
     *
     * @param page the page number
     */
    override fun onPalettePageChanged(page: Int) {
        model.palettePage = page
        colorToolsStateListener?.onPalettePageChanged(page)
    }

    override fun onCustomPaletteColorChanged(position: Int, color: HsvColor) {
        model.paletteColors[position] = color
        // Enables reset after any custom color edit; resetColorsToDefault disables it again.
        view.changeEnabledStateOfButton(ColorToolsFragment.PageButton.RESET, true)
        colorToolsStateListener?.onPaletteChanged(model.paletteColors)
    }
}
