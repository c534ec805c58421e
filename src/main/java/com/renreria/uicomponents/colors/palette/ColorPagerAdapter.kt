/*
 * Turns a color array into ViewPager pages, each an AdaptableGrid that shows one rowsPerGroup ×
 * colsPerGroup slice through a ColorGroupAdapter. Each page is keyed by its Int position, which is
 * also stored as the tag of the page layout and its grid, so isViewFromObject and destroyItem find
 * views by that tag. When a page is created, it restores any selection held by selectionHelper
 * that falls inside its slice and takes the adapter's current listeners.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid
import com.renreria.uicomponents.grid.SelectionHelper
import kotlin.math.ceil
import kotlin.math.min

class ColorPagerAdapter(var colors : Array<HsvColor?>, private val rowsPerGroup: Int, private val colsPerGroup: Int,
                        private val horizontalItemSpacing: Int,
                        private val verticalItemSpacing: Int,
                        private val selectionType: SelectionType = SelectionType.TriangleSelectable) : PagerAdapter() {

    var selectionHelper: SelectionHelper? = null

    var onItemSelectedListener: ((AdaptableGrid, View, Int) -> Boolean)? = null
    var onItemClickListener: ((View, Int) -> Unit)? = null
    var onItemLongClickListener: ((View, Int) -> Unit)? = null

    /**
     * This is the number of cells per page, which ColorPager uses to turn page-local indexes into
     * global ones.
     */
    fun getElementsPerGroup(): Int = colsPerGroup * rowsPerGroup

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (DEBUG) Log.d(TAG, "setPrimaryItem, pos: $position")
        super.setPrimaryItem(container, position, obj)
    }

    /**
     * This rounds up so a partly filled last page still counts: 10 colors at 2 × 3 give 2 pages.
     */
    override fun getCount() = ceil(colors.size.toDouble() / (rowsPerGroup * colsPerGroup)).toInt()

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key object is the page position returned by instantiateItem, matched against the
        // view's tag.
        return view.tag == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (DEBUG) Log.d(TAG, "instantiateItem, pos: $position")

        val from = position * (rowsPerGroup * colsPerGroup)
        // The first term simplifies to colors.size - 1, so to is the page's last cell clamped to
        // the end of the array. For 10 colors at 6 per page, page 1 spans 6 to 9.
        val to = min(from + colors.size - (rowsPerGroup * colsPerGroup * position) - 1, (position + 1) * (rowsPerGroup * colsPerGroup) - 1)

        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater

        val layout = inflater.inflate(R.layout.layout_palette_page, container, false)

        val grid = layout.findViewById<AdaptableGrid>(R.id.adaptable_grid)
        grid.setRowCount(rowsPerGroup)
        grid.setColumnCount(colsPerGroup)
        grid.horizontalItemSpacing = horizontalItemSpacing
        grid.verticalItemSpacing = verticalItemSpacing
        grid.setAdapter(ColorGroupAdapter(colors, selectionType, from, to))
        layout.tag = position
        grid.tag = position

        container.addView(layout)
        selectionHelper?.let {
            val selection = it.getSelection()
            // The global selection is converted to a cell within the page, so selection 8 on page
            // 1 becomes 8 % 6 = 2.
            if (from <= selection && to >= selection) {
                grid.setSelection(selection % (rowsPerGroup * colsPerGroup))
            }
        }

        // Listeners are read here, so a grid keeps the ones the adapter held when its page was
        // created.
        grid.onItemSelectedListener = onItemSelectedListener
        grid.onItemClickListener = onItemClickListener
        grid.onItemLongClickListener = onItemLongClickListener

        return position
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (DEBUG) Log.d(TAG, "destroyItem, pos: $position")
        // The view is found by the position tag set in instantiateItem.
        container.removeView(container.findViewWithTag<View>(obj))
    }

    override fun getItemPosition(obj: Any): Int {
        // Every page is treated as gone on notifyDataSetChanged, so ViewPager destroys and
        // re-creates them all.
        return POSITION_NONE
    }
}

private const val DEBUG = true
private const val TAG = "ColorPagerAdapter"
