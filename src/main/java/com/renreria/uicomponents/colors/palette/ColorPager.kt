/*
 * A ViewPager that splits a color array into pages of rowsPerGroup × colsPerGroup swatches and
 * turns page-local grid events into indexes over the whole array. setColors builds a
 * ColorPagerAdapter, hands it the shared selectionHelper and routes its click, long-click and
 * selection callbacks back here, where the page offset is added before the public listeners are
 * called. Selection is kept as one global index in selectionHelper, and setting it scrolls to the
 * page that holds it. A selection made on the current page clears the grids of the other loaded
 * pages. Grid sizes and spacing are read only by the attribute constructor, and the
 * single-argument constructor leaves them at zero.
 */
package com.renreria.uicomponents.colors.palette

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.model.HsvColor
import com.renreria.uicomponents.grid.AdaptableGrid
import com.renreria.uicomponents.grid.SelectionHelper
import com.renreria.uicomponents.grid.SelectionHolder

class ColorPager : ViewPager, SelectionHolder {

    /**
     * These are read from integer resources referenced in XML, and their product is the number of
     * swatches per page.
     */
    private var colsPerGroup: Int = 0
    private var rowsPerGroup: Int = 0

    private var horizontalItemSpacing: Int = 0
    private var verticalItemSpacing: Int = 0

    /**
     * These receive indexes over the whole color array, not indexes within a page.
     */
    var onItemClickListener: ((View, Int) -> Unit)? = null
    var onItemLongClickListener: ((View, Int) -> Unit)? = null
    var onItemSelectedListener: ((AdaptableGrid, View, Int) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        init(attributeSet)
    }

    private fun init(attributeSet: AttributeSet) {
        val styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.ColorPager, 0, 0)

        for (i in 0 until styledAttributes.indexCount) {
            val attr = styledAttributes.getIndex(i)
            if (attr == R.styleable.ColorPager_colsPerGroup) {
                // The attribute holds a reference to an integer resource rather than a literal, so
                // its resource id is resolved through resources.
                val id = styledAttributes.getResourceId(attr, -1)
                colsPerGroup = resources.getInteger(id)
            } else if (attr == R.styleable.ColorPager_rowsPerGroup) {
                val id = styledAttributes.getResourceId(attr, -1)
                rowsPerGroup = resources.getInteger(id)
            } else if (attr == R.styleable.ColorPager_horizontalItemSpacing) {
                horizontalItemSpacing = styledAttributes.getDimensionPixelSize(attr, 0)
                // The horizontal gap between cells is also used as the gap between pages.
                pageMargin = horizontalItemSpacing
            } else if (attr == R.styleable.ColorPager_verticalItemSpacing) {
                verticalItemSpacing = styledAttributes.getDimensionPixelSize(attr, 0)
            }
        }
        styledAttributes.recycle()

        if (DEBUG) Log.d(TAG, "rows: $rowsPerGroup / cols: $colsPerGroup")

        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun setColors(colors: Array<HsvColor?>) {
        // The page index is saved because replacing the adapter rebuilds every page.
        var selectionIndex = currentItem
        setColorGroupAdapter(colors)
        setCurrentItem(selectionIndex)
    }

    private fun setColorGroupAdapter(colors: Array<HsvColor?>) {
        val colorGroupAdapter = ColorPagerAdapter(colors, rowsPerGroup, colsPerGroup, horizontalItemSpacing, verticalItemSpacing)
        colorGroupAdapter.selectionHelper = selectionHelper
        adapter = colorGroupAdapter
        setListeners(colorGroupAdapter)
    }

    private fun setListeners(colorGroupAdapter: ColorPagerAdapter) {
        colorGroupAdapter.onItemClickListener = this::itemClicked
        colorGroupAdapter.onItemLongClickListener = this::itemLongClicked
        colorGroupAdapter.onItemSelectedListener = this::itemSelected
    }

    private fun itemClicked(view: View, indexInGroup: Int) {
        // For example, with 2 rows × 3 columns, a tap on cell 4 of page 2 reports 6 × 2 + 4 = 16.
        val index = adapter!!.getElementsPerGroup() * currentItem + indexInGroup
        onItemClickListener?.invoke(view, index)
    }

    private fun itemLongClicked(view: View, indexInGroup: Int) {
        val index = adapter!!.getElementsPerGroup() * currentItem + indexInGroup
        onItemLongClickListener?.invoke(view, index)
    }

    private fun itemSelected(grid: AdaptableGrid, view: View, selectionIndex: Int): Boolean {
        if (DEBUG) Log.d(TAG, "onItemSelected() called index: $selectionIndex")

        // Grids are tagged with their page index in ColorPagerAdapter.instantiateItem.
        val groupIndex = grid.tag as Int

        // Synchronize group selection
        if (groupIndex != currentItem)
            // Events from neighbouring pages that are loaded but not shown are ignored.
            return true

        val colsPerGroup = grid.columnCount
        val rowsPerGroup = grid.rowCount

        val numOfChild = childCount
        val pagerAdapter = adapter
        // Each child is a page layout. The grid inside is matched to the selected page by its tag:
        // other pages lose their selection, and the selected page's index is stored globally.
        for (i in 0 until numOfChild) {
            val gridView = getChildAt(i).findViewById<AdaptableGrid>(R.id.adaptable_grid)
            if (gridView != null && pagerAdapter != null) {
                if (!pagerAdapter.isViewFromObject(gridView, groupIndex)) {
                    if (DEBUG) Log.d(TAG, "onItemSelected() clear selection for group : ${gridView.tag}")
                    gridView.clearSelection()
                }
                else {
                    if (DEBUG) Log.d(TAG, "onItemSelected() set selection for group : $groupIndex")
                    selectionHelper.setSelection(groupIndex * colsPerGroup * rowsPerGroup + selectionIndex)
                }
            }
        }

        // This uses the grid's own dimensions. For example, with 2 × 3 grids, cell 1 on page 3
        // gives 3 × 6 + 1 = 19.
        val pageSelectionIndex = groupIndex * colsPerGroup * rowsPerGroup + selectionIndex

        if (DEBUG) Log.d(TAG, "onItemSelected() group index: $groupIndex, page item selection: $pageSelectionIndex")

        onItemSelectedListener?.invoke(grid, view, pageSelectionIndex)

        return true
    }

    /**
     * The adapter is narrowed to ColorPagerAdapter so that getElementsPerGroup can be called on
     * it.
     */
    override fun getAdapter(): ColorPagerAdapter? {
        return super.getAdapter() as ColorPagerAdapter?
    }

    /**
     * This satisfies SelectionHolder by routing through selectionHelper, so a selection set from
     * outside also scrolls to its page.
     */
    override fun setSelection(index: Int) = selectionHelper.setSelection(index)

    /**
     * This helper is shared with every adapter built by setColorGroupAdapter, so the selection
     * outlives adapter replacement and pages instantiated later can restore it.
     */
    private val selectionHelper = object : SelectionHelper() {
        private var selectedGroup = -1

        override fun setSelection(index: Int, animate: Boolean): Boolean {
            if (DEBUG) Log.d(TAG, "Pager.selectionHelper.setSelection() to $index")

            // Integer division finds the page: with 6 cells per page, index 14 lands on page 2.
            val selection = index / (colsPerGroup * rowsPerGroup)

            // Scrolls only when the selection is on a page other than the one shown.
            if (currentItem != selection) {
                setCurrentItem(selection, true)
            }
            selectedGroup = selection

            // The stored index and the return value come from SelectionHelper itself.
            return super.setSelection(index, animate)
        }

    }
}

/**
 * This flag gates the log calls in this file, and because it is file-private, ColorPagerAdapter
 * keeps its own flag.
 */
private const val DEBUG = true
private const val TAG = "ColorPager"
