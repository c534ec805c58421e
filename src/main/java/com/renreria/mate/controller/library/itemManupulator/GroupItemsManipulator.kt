/*
 * Handles clicks on the groups grid: outside selection mode a click opens the group preview, and
 * inside it the click toggles the group's selection. Selecting a group adds its position, the
 * notes its document ids resolve to, and its document count to childrenCount, and both counts are
 * then published to the toolbar. Turning selection mode off unhighlights the selected groups and
 * resets every count.
 */
package com.renreria.mate.controller.library.itemManupulator

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.renreria.cloud.models.Group
import com.renreria.mate.adapter.GroupsAdapter
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.event.rxbus.SelectionItemEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.listener.LibraryItemsNavigation
import com.renreria.mate.persistence.DatabaseManager

class GroupItemsManipulator(context: Context,
                            private val adapter: GroupsAdapter,
                            private val listener: LibraryItemsNavigation) : BaseItemManipulator() {

    /**
     * Must be assigned before selection mode is switched off, because clearSelection reads it;
     * otherwise it throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    private val databaseManager = DatabaseManager.getInstance(context)

    override var isSelectionMode = false
        set(value) {
            field = value
            // Only turning the mode off clears state; turning it on keeps whatever is already
            // selected.
            if (!value) {
                clearSelection()
            }
        }

    override var childrenCount = 0

    override val itemCount: Int
        get() = adapter.itemCount

    override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        if (isSelectionMode) {
            checkSelection(holder, position)
        } else {
            // Only the first of several rapid clicks opens a preview.
            if (!isDoubleClick()) {
                val group = adapter.getItem(position)
                listener.openGroupPreview(group.identifier)
            }
        }
    }

    private fun checkSelection(holder: RecyclerView.ViewHolder, position: Int) {
        val groupHolder = holder as GroupsAdapter.GroupHolder
        val group = adapter.getItem(position)
        val isSelected = groupHolder.isSelected
        groupHolder.isSelected = !isSelected
        if (!isSelected) {
            selectedPositions.add(position)
            selectedNotes.addAll(getGroupNotes(group))
        } else {
            selectedPositions.remove(position)
            selectedNotes.removeAll(getGroupNotes(group))
        }

        // Uses the state from before the toggle. For example, with childrenCount 5 and a group of
        // 3 documents, selecting gives 8 and deselecting gives 5 again; null documents count as 0.
        childrenCount = if (isSelected) {
            childrenCount - (group.documents?.size ?: 0)
        } else {
            childrenCount + (group.documents?.size ?: 0)
        }

        ToolbarBus.publish(SelectionItemEvent(selectedPositions.size, childrenCount))
    }

    /**
     * Ids that the database cannot find are dropped, and a group with no document list yields an
     * empty list.
     */
    private fun getGroupNotes(group: Group): List<Note> {
        group.documents?.let { noteIds ->
            return noteIds.mapNotNull { databaseManager.findNoteById(it) }
        }

        return emptyList()
    }

    override fun onLongPress(holder: RecyclerView.ViewHolder, position: Int): Boolean {
        return false
    }

    override fun onAddItemClick() {
        // isDoubleClick runs first, so even a click ignored in selection mode resets the click
        // timer.
        if (!isDoubleClick() && !isSelectionMode) {
            listener.addNewGroup()
        }
    }

    override fun clearSelection() {
        // Visible holders are unhighlighted directly, while off-screen positions are rebound
        // through notifyItemChanged. This runs before super empties the lists being iterated.
        for (position in selectedPositions) {
            recyclerView.findViewHolderForAdapterPosition(position)?.run {
                (this as GroupsAdapter.GroupHolder).isSelected = false
            } ?: run {
                adapter.notifyItemChanged(position)
            }
        }
        childrenCount = 0
        super.clearSelection()
    }
}
