/*
 * Builds a color grid once from the repository's default palette and shows that same view in a
 * dialog. Whether it is a dialog anchored to a view, a bottom sheet or a plain anchored dialog
 * depends on the fixed dialog type and the tablet flag. The initial selection comes from stored
 * preferences. In settings mode, picking a color writes the ink color and its index back and
 * closes the menu. In edit mode, colorDialogDismissListener must be set before showColorsMenu is
 * called, because it is force-unwrapped there.
 */
package com.renreria.mate.colors

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renreria.mate.R
import com.renreria.mate.dialog.AnchoredDialog
import com.renreria.mate.listener.ToolsAndColorsDialogDismissListener
import com.renreria.uicomponents.bottomSheet.ImmersiveBottomSheetDialog
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.colors.palette.ColorGroupAdapter
import com.renreria.uicomponents.colors.palette.SelectionType
import com.renreria.uicomponents.grid.AdaptableGrid

/**
 * Growth factor given to the expandable selection type of every palette item.
 */
private const val COLOR_PALETTE_SELECTION_SCALE = 1.5f

class ColorPaletteDialogManager(private val context: Context, private val paletteDialogType: PaletteDialogType) {

    enum class PaletteDialogType {
        TYPE_EDIT_MODE,
        TYPE_SETTINGS
    }

    private val colorToolsRepository:ColorToolsRepository = ColorToolsRepository(context)
    private val isTablet:Boolean = context.resources.getBoolean(R.bool.isTablet)

    /**
     * Inflated once with no parent and reused by every dialog this manager shows, so it has to be
     * detached from its previous parent before each show.
     */
    private val colorsMenuContent: ViewGroup = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.colors_menu_content, null, false) as ViewGroup
    val grid = colorsMenuContent.findViewById<AdaptableGrid>(R.id.colorsMenuToolgrid)

    var colorDialogDismissListener: ToolsAndColorsDialogDismissListener? = null

    private var bottomSheetDialog: Dialog? = null
    /**
     * One instance serves both the edit-mode and settings paths and is reused across shows.
     */
    private var anchoredDialog: AnchoredDialog = AnchoredDialog(context, R.style.ContextMenu_Tool)

    /**
     * Runs after the property initializers above, so the repository and grid already exist when
     * the adapter is set.
     */
    init {
        setColorMenuAdapter()
    }

    fun hideColorMenu() {
        dismissBottomSheetDialog()
        dismissAnchoredDialog()
    }

    /**
     * A view can have only one parent, so the content is removed from whichever dialog last held
     * it. anchorView is only used for edit mode on a tablet.
     */
    fun showColorsMenu(anchorView: View? = null) {
        (colorsMenuContent.parent as? ViewGroup)?.removeView(colorsMenuContent)

        when (paletteDialogType) {
            PaletteDialogType.TYPE_EDIT_MODE -> {
                if (isTablet) {
                    colorsMenuContent.findViewById<FrameLayout>(R.id.colorsMenuFrameLayout).setBackgroundResource(R.drawable.rounded_corners_rectangle)
                    showEditModeDialog(colorsMenuContent, anchorView, colorDialogDismissListener!!)
                } else {
                    showBottomSheetDialog(
                        colorsMenuContent, R.style.BottomSheetLightBackground,
                        colorDialogDismissListener!!
                    )
                }
            }
            // Settings mode ignores anchorView and registers no dismiss listener.
            PaletteDialogType.TYPE_SETTINGS -> {
                if (isTablet) {
                    colorsMenuContent.findViewById<FrameLayout>(R.id.colorsMenuFrameLayout).setBackgroundResource(R.drawable.rounded_corners_rectangle)
                }
                showSettingsDefaultColorDialog(colorsMenuContent)
            }
        }
    }

    private fun dismissBottomSheetDialog() {
        // Stays null until an edit-mode show on a phone, so the null check guards the first call.
        if (bottomSheetDialog != null && bottomSheetDialog!!.isShowing) {
            bottomSheetDialog?.dismiss()
        }
    }

    private fun dismissAnchoredDialog() {
        if (anchoredDialog.isShowing) {
            anchoredDialog.dismiss()
        }
    }

    private fun getBottomSheetDialog(contentView: View, theme: Int): ImmersiveBottomSheetDialog {
        val dialog = ImmersiveBottomSheetDialog(contentView.context, theme)
        dialog.setContentView(contentView)
        return dialog
    }

    private fun showBottomSheetDialog(
        contentView: View,
        theme: Int,
        dialogDismissListener: ToolsAndColorsDialogDismissListener
    ) {

        // A new bottom sheet is built on every show, and the field keeps only the latest one for
        // hideColorMenu.
        val dialog = getBottomSheetDialog(contentView, theme)
        dialog.show()
        dialog.setOnDismissListener {
            dialogDismissListener.onDialogDismiss()
        }

        bottomSheetDialog = dialog
    }

    private fun showSettingsDefaultColorDialog(contentView: View) {
        anchoredDialog.setContentView(contentView)
        anchoredDialog.create()
        anchoredDialog.show()
        if (isTablet) {
            anchoredDialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private fun showEditModeDialog(
        contentView: View,
        anchorView: View?,
        dialogDismissListener: ToolsAndColorsDialogDismissListener) {

        anchoredDialog.setContentView(contentView)
        anchoredDialog.create()
        // Unlike the settings path, this positions the dialog relative to the given anchor, which
        // may be null.
        anchoredDialog.show(anchorView)
        if (isTablet) {
            anchoredDialog.window?.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Replaces any earlier listener on the shared dialog, so only the latest one fires.
        anchoredDialog.setOnDismissListener {
            dialogDismissListener.onDialogDismiss()
        }
    }
    
    private fun setColorMenuAdapter() {
        val colors: Array<HsvColor> = colorToolsRepository.defaultColors.toTypedArray()
        val type = SelectionType.ExpandableSelectable(COLOR_PALETTE_SELECTION_SCALE)
        with (grid) {
            // Both spacings use the same dimension, so gaps are equal in each direction.
            horizontalItemSpacing = context.resources.getDimension(R.dimen.button_onboarding_height).toInt()
            verticalItemSpacing = context.resources.getDimension(R.dimen.button_onboarding_height).toInt()
            val adapter = ColorGroupAdapter(colors, type)
            setAdapter(adapter)

            // Only settings mode reacts to taps here. Edit mode just restores the previously
            // selected index.
            if (paletteDialogType == PaletteDialogType.TYPE_SETTINGS) {
                onItemSelectedListener = { _, _, index ->
                    performSelectedSettingsInkColor(index)
                    true
                }
                // Outside the Bravetec variant this is always the last slot, index 8.
                setSelection(colorToolsRepository.getSelectionIndex())
            } else {
                setSelection(colorToolsRepository.lastSelectedColorIndex)
            }
        }
    }

    /**
     * The index indexes the nine-entry RGB list, so it must be 0 to 8. For example, index 2 stores
     * defaultColorsRgb[2] as the sync color and 2 as the index, then closes whichever dialog is
     * showing.
     */
    private fun performSelectedSettingsInkColor(index:Int){
        colorToolsRepository.syncInkColor = colorToolsRepository.defaultColorsRgb[index]
        colorToolsRepository.setLastSelectedInkColorIndex(index)
        hideColorMenu()
    }
}
