/*
 * Manipulator that is always in selection mode. A click on an enabled item toggles that item's
 * selected state and records or forgets its position, while long presses and the add item do
 * nothing.
 */
package com.renreria.mate.controller.library.itemManupulator

import androidx.recyclerview.widget.RecyclerView

class AddNotesToGroupManipulator : BaseItemManipulator() {

    override var isSelectionMode = true

    /**
     * itemCount is fixed at 0.
     */
    override val itemCount: Int = 0

    override fun onLongPress(holder: RecyclerView.ViewHolder, position: Int): Boolean = false

    override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        // Clicks on disabled item views are ignored.
        if (!holder.itemView.isEnabled) return

        val isSelected = holder.itemView.isSelected
        holder.itemView.isSelected = !isSelected
        if (!isSelected) {
            selectedPositions.add(position)
        } else {
            selectedPositions.remove(position)
        }
    }

    override fun onAddItemClick() {
        // no-op
    }
}
