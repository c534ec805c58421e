/*
 * Holds the selection state shared by library item manipulators: the selected positions, the
 * selected notes and a repeat-click check. Subclasses decide how clicks, long presses and the add
 * item change that state.
 */
package com.renreria.mate.controller.library.itemManupulator

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.util.Consts

abstract class BaseItemManipulator {

    abstract val itemCount: Int

    open val childrenCount = 0

    val selectedNotes = ArrayList<Note>()

    /**
     * Adapter positions of the selected items. Callers may sort this list in place.
     */
    val selectedPositions = ArrayList<Int>()

    private var lastClickTime: Long = 0

    abstract var isSelectionMode: Boolean

    fun isItemSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    abstract fun onLongPress(holder: RecyclerView.ViewHolder, position: Int): Boolean

    abstract fun onItemClick(holder: RecyclerView.ViewHolder, position: Int)

    abstract fun onAddItemClick()

    protected open fun clearSelection() {
        selectedNotes.clear()
        selectedPositions.clear()
    }

    /**
     * True when less than Consts.CLICK_THRESHOLD ms has passed since the previous call. Every call
     * resets the reference time, including a call that is rejected.
     */
    protected fun isDoubleClick(): Boolean {
        val thisTime = SystemClock.elapsedRealtime()
        val tmp = thisTime - lastClickTime < Consts.CLICK_THRESHOLD
        lastClickTime = SystemClock.elapsedRealtime()
        return tmp
    }
}
