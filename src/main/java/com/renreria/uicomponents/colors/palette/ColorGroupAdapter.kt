/*
 * Supplies the cells for one page of the color grid by exposing the slice of the shared color
 * array between from and to, both inclusive, as positions starting at zero, and inflating one
 * swatch view per cell. Every lookup adds from to the position, so one array can back several
 * pages at once.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import androidx.core.content.ContextCompat
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid

/**
 * Both bounds are inclusive indexes into colors, and the defaults span the whole array.
 */
class ColorGroupAdapter(private val colors: Array<out HsvColor?>,
                        private val selectionType: SelectionType = SelectionType.TriangleSelectable,
                        private val from : Int = 0,
                        private val to : Int = colors.size - 1) : AdaptableGrid.GridAdapter() {

    override fun getItemId(position: Int): Long {
        // Null entries have no hash, so they fall back to the page-relative position.
        return colors[position + from]?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun getCount(): Int = to - from + 1

    override fun getItem(position: Int): Any? = colors[position + from]

    override fun getView(position: Int, row: Int, col: Int, convertView: View?, parent: ViewGroup?): View {
        val context = parent!!.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        val expandableScale: Float
        val view: ColorPaletteItemView
        // Any selection type other than TriangleSelectable is cast to ExpandableSelectable to read
        // its scale, while the triangle layout always uses a scale of 1.
        if (selectionType == SelectionType.TriangleSelectable) {
            expandableScale = 1.0f
            view = inflater.inflate(R.layout.colors_menu_color_item, parent, false) as ColorPaletteItemView
        } else {
            expandableScale = (selectionType as SelectionType.ExpandableSelectable).scale
            view = inflater.inflate(R.layout.colors_menu_expandable_color_item, parent, false) as ColorPaletteItemView
        }
        view.expandableScale = expandableScale
        val layoutParams = GridLayout.LayoutParams()
        // The tag holds the color itself under tool_color_tag, or null for an empty slot.
        view.setTag(R.id.tool_color_tag, colors[position + from])
        view.setLayoutParams(layoutParams)
        view.setBackgroundTintList(ColorStateList.valueOf(getTintColor(position + from, context)))

        view.tintColor = colors[position + from]?.copy()
        return view
    }

    /**
     * Empty slots are tinted medium_gray instead of a color.
     */
    private fun getTintColor(index: Int, context: Context) =
            colors[index]?.toRgb() ?: ContextCompat.getColor(context, R.color.medium_gray)
}
