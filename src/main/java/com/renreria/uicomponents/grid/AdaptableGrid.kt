package com.renreria.uicomponents.grid

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridLayout
import com.renreria.uicomponents.R
import com.renreria.uicomponents.colors.palette.ColorPaletteItemView

const val CREATION_EXCEPTION_MESSAGE = "The adapter should be initialized first !"

/**
 * GridLayout whose children all come from a GridAdapter and are rebuilt from scratch on every data
 * change. At most one child is kept selected.
 */
class AdaptableGrid @JvmOverloads constructor(
        ctx: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : GridLayout(ctx, attrs, defStyleAttr), SelectionHolder {

    var horizontalItemSpacing: Int = 0
    var verticalItemSpacing: Int = 0
    var onItemClickListener: ((view: View, index: Int) -> Unit)? = null
    var onItemLongClickListener: ((view: View, index: Int) -> Unit)? = null
    var onItemSelectedListener: ((gridView: AdaptableGrid, view: View, index: Int) -> Boolean)? = null
    /**
     * -1 means no child is selected.
     */
    var selectedIndex: Int = -1
        private set
    private var adapter: GridAdapter? = null
    private var dataSetObserver: DataSetObserver? = null

    /**
     * Registers an observer so that later onChanged and onInvalidated calls rebuild the grid. The
     * grid is also built once right away.
     */
    fun setAdapter(adapter: GridAdapter) {
        dataSetObserver?.let { this.adapter?.unregisterDataSetObserver(it) }
        this.adapter = adapter

        dataSetObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                initializeViews(adapter)
            }

            override fun onInvalidated() {
                super.onInvalidated()
                initializeViews(adapter)
            }
        }.also { adapter.registerDataSetObserver(it) }

        initializeViews(adapter)
    }

    /**
     * Adapter whose getView also receives the grid cell. The two-argument BaseAdapter form passes
     * -1 for both row and col.
     */
    abstract class GridAdapter : BaseAdapter() {
        /**
         * @see [.getView]
         */
        abstract fun getView(position: Int, row: Int, col: Int, convertView: View?, parent: ViewGroup?): View?

        override fun getView(position: Int, convertView: View, parent: ViewGroup): View? {
            return getView(position, -1, -1, convertView, parent)
        }
    }

    /**
     * Initialize the views of this grid with the specified Adapter.
     *
     * @param adapter the adapter use to populate this grid
     */
    private fun initializeViews(adapter: BaseAdapter) {
        //ADD A TEMPORARY VIEW, IT IS REMOVED AGAIN BELOW
        if (adapter.count > 0) this.addView(createView(0, 1, 1, null, this))

        //GET NUMBER OF THE ITEMS TO DISPLAY
        val itemsCount = adapter.count

        //REMOVE ALL CHILDS
        removeAllViewsInLayout()
        selectedIndex = -1

        //GET LAYOUT'S PROPERTIES
        val rowCount = rowCount
        // These go through the overridden getters below, so one count may be derived from the
        // adapter's item count.
        val colCount = columnCount

        //ADD VIEWS TO THIS LAYOUT
        for (iterator in 0 until itemsCount) {
            //prepare params
            var row: Int
            var col: Int

            // VERTICAL fills column by column. With rowCount 3, item 4 lands at row 1, col 1.
            // Otherwise rows fill first: with colCount 4, item 5 lands at row 1, col 1.
            if (orientation == GridLayout.VERTICAL) {
                row = iterator % rowCount
                col = iterator / rowCount
            } else {
                row = iterator / colCount
                col = iterator % colCount
            }

            //create view
            val child = createView(iterator, row, col, null, this) as ColorPaletteItemView

            //prepare layout params
            val hasNextRow = row < rowCount - 1
            // Spacing goes only between items, so the last column and last row get no trailing
            // margin. With spacing 8 and 3 columns, cols 0 and 1 get a right margin of 8 and col 2
            // gets 0.
            val hasNextCol = col < colCount - 1

            val layoutParams: GridLayout.LayoutParams =
                    if (child.layoutParams != null) {
                        //generate gridlayout params using the default params of the view
                        generateLayoutParams(child.layoutParams)
                    } else {
                        //generate default layout params
                        generateDefaultLayoutParams()
                    }

            //set row and column specs
            layoutParams.rowSpec = GridLayout.spec(row)
            layoutParams.columnSpec = GridLayout.spec(col)

            //apply horizontal and vertical margins
            if (child.isExpandable) {
                // Expandable children ignore the item spacing and get the same margin on all four
                // sides.
                val margins =
                        context.resources.getDimension(R.dimen.color_palette_margin).toInt()
                layoutParams.setMargins(margins, margins, margins, margins)
            } else {
                layoutParams.setMargins(
                        0, 0,
                        (if (hasNextCol) horizontalItemSpacing else 0),
                        (if (hasNextRow) verticalItemSpacing else 0)
                )
            }

            // Both children and params are added with preventRequestLayout, so the loop causes one
            // requestLayout at the end instead of one per child.
            child.layoutParams = layoutParams

            //set listeners
            child.setOnClickListener(childClickListener)
            child.setOnLongClickListener(childLongClickListener)

            //add this view to the grid
            addViewInLayout(child, iterator, layoutParams, true)
        }

        //request a new layout
        requestLayout()
    }

    /**
     * Create a new View for each distinct element through the adapter.
     *
     * @param position          position of the current item
     * @param row               row associated with the current item
     * @param col               column associated with the current item
     * @param prefillLayoutView optional view passed to the adapter as convert view
     * @param parent            the parent of the View created by this method
     * @return the newly view instance.
     */
    private fun createView(
            position: Int,
            row: Int,
            col: Int,
            prefillLayoutView: View?,
            parent: ViewGroup?
    ): View {
        adapter?.let {
            val view = it.getView(position, row, col, prefillLayoutView, parent)
            if (view != null) return view
        }

        // Thrown when no adapter is set, or when the adapter returns null for this cell.
        throw IllegalStateException(CREATION_EXCEPTION_MESSAGE)
    }

    /**
     * Clicking an unselected child only selects it. onItemClickListener fires only when the child
     * was already selected.
     */
    private val childClickListener = OnClickListener { view ->
        val itemsCount = childCount
        for (iterator in 0 until itemsCount) {
            if (view === getChildAt(iterator)) {
                if (view.isSelected) onItemClickListener?.invoke(view, iterator)
                else setSelection(iterator)

                break
            }
        }
    }

    private val childLongClickListener = OnLongClickListener { view ->
        //find the position of the long-clicked child and notify the callback
        val itemsCount = childCount
        for (iterator in 0 until itemsCount) {
            if (view === getChildAt(iterator)) {
                onItemLongClickListener?.invoke(view, iterator)
                break
            }
        }
        // Returning false reports the long click as not consumed.
        false
    }

    /**
     * With no column count set, it is derived by integer division. 12 items over 3 rows gives 4
     * columns, and 10 items over 3 rows gives 3. This needs a nonzero row count.
     */
    override fun getColumnCount(): Int {
        return if (super.getColumnCount() == 0 && adapter != null) {
            adapter!!.count / super.getRowCount()
        } else super.getColumnCount()
    }

    /**
     * Same derivation for rows. 12 items over 4 columns gives 3 rows. This needs a nonzero column
     * count.
     */
    override fun getRowCount(): Int {
        return if (super.getRowCount() == 0 && adapter != null) {
            adapter!!.count / super.getColumnCount()
        } else super.getRowCount()
    }

    /**
     * Every other child is deselected first. An out-of-range index therefore leaves nothing
     * selected, resets selectedIndex to -1 and returns false.
     */
    override fun setSelection(index: Int): Boolean {
        val childCount = childCount

        //first, unselect all selected children
        for (iterator in 0 until childCount) {
            val child: View = getChildAt(iterator)
            if (iterator != index) {
                if (child.isSelected) {
                    child.isSelected = false
                }
            }
        }

        //second, obtain the selected child
        //return true if the operation has been completed
        val totalChildren = childCount
        //check if index exists into the bounds of the child list
        if (index < 0 || totalChildren <= index) {
            selectedIndex = -1
            return false
        }

        val child: View = getChildAt(index)
        //check if current child is already selected
        if (child.isSelected) {
            // Reselecting the current child changes nothing and does not call
            // onItemSelectedListener.
            return true
        }
        child.isSelected = true
        selectedIndex = index
        // The listener's Boolean result is ignored.
        onItemSelectedListener?.invoke(this, child, index)

        selectChild(index)
        return true
    }

    /**
     * Change the selection state for all children. The method will verify
     * each index whether it is equal to the specified one and will mark as
     * selected the associated child.
     *
     * @param index the index which will be mark as selected while all the
     * others will be marks as unselected
     */
    private fun selectChild(index: Int) {
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            changeSelectionState(child,i == index)
        }
    }

    /**
     * Change the selection state for all children. All children will be mark as unselected.
     */
    fun clearSelection() {
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            changeSelectionState(child, false)
        }
        selectedIndex = -1
    }

    /**
     * Change the selection state for a specific View.
     *
     * @param child    the view which will be selected or not
     * @param selected if the View should be selected or not
     */
    private fun changeSelectionState(child: View, selected: Boolean) {
        //check if the selection state of the current child has to change
        if (child.isSelected != selected) {
            //apply the new selection state
            child.isSelected = selected
            // Redraws only children whose state actually changed.
            child.invalidate()
        }
    }

}
