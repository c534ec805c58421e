/*
 * Turns taps, long presses and drags on a list of notes into actions. A tap opens a note preview,
 * or toggles that row's selection when selection mode is on. A long press shows a floating quick
 * preview anchored to the row. Once a RecyclerView is assigned, this object is registered as its
 * touch listener; while the quick preview is up it follows the finger to the row underneath, and
 * on release it dismisses the preview and opens the full preview for that row. Selected positions
 * and notes are reported to the toolbar bus on each toggle and can be saved to and restored from a
 * Bundle.
 */
package com.renreria.mate.controller.library.itemManupulator

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter
import com.renreria.mate.dialog.QuickPreviewHelper
import com.renreria.mate.event.rxbus.SelectionItemEvent
import com.renreria.mate.event.rxbus.ToolbarBus
import com.renreria.mate.listener.LibraryItemsNavigation
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.Utils

import kotlin.properties.Delegates

class NotesManipulator(context: Context, private val listener: LibraryItemsNavigation, private val groupId: String? = null) :
        BaseItemManipulator(), RecyclerView.OnItemTouchListener {

    companion object {
        private const val DEBUG = false
        private val TAG = NotesManipulator::class.java.simpleName

        private const val SELECTIONS_STATE = "state"
        private const val SELECTION_POSITIONS = "position"
    }

    override val itemCount: Int
        get() = adapter?.itemCount ?: 0

    /**
     * Every non-null assignment registers this object as an item touch listener on the new view,
     * which is what routes gestures to onInterceptTouchEvent and onTouchEvent.
     */
    var recyclerView: RecyclerView? by Delegates.observable(null as RecyclerView?) { _, _, value ->
        value?.addOnItemTouchListener(this)
    }

    /**
     * Turning selection mode off runs clearSelection; turning it on does nothing else here.
     */
    override var isSelectionMode: Boolean by Delegates.observable(false) { _, _, value ->
        if (!value) {
            clearSelection()
        }
    }

    var adapter: LibraryRecyclerViewAdapter? = null

    private val quickPreviewHelper = QuickPreviewHelper(context, R.layout.quickpreview_layout)

    /**
     * Adapter position of the row the quick preview was last shown for, with -1 meaning none;
     * updateQuickPreview re-shows only when the row under the finger differs from it.
     */
    private var lastQuickPreviewIndex = -1

    /**
     * Set by the dialog's show listener rather than when showing is requested, so touch handling
     * starts only after the preview has actually appeared; dismissQuickPreview clears it.
     */
    private var quickPreviewShowed = false

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * Returning true for a move while the dialog is showing makes the RecyclerView send the rest
     * of the gesture to onTouchEvent instead of scrolling; an up or cancel ends the preview here
     * already.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (!quickPreviewShowed) {
            return false
        }
        when (e.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                dismissQuickPreview(e)
            }
            MotionEvent.ACTION_MOVE -> {
                return quickPreviewHelper.isShowing
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (!quickPreviewShowed) {
            return
        }
        when (e.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                dismissQuickPreview(e)
            }
            MotionEvent.ACTION_MOVE -> {
                updateQuickPreview(e)
            }
        }
    }

    private fun showQuickPreview(touchedView: View, position: Int) {
        // Recorded before the adapter checks, so a position whose item lookup fails still counts
        // as the one last shown.
        lastQuickPreviewIndex = position

        val adapter = adapter ?: return
        val item = adapter.getItemForPosition(position) ?: return

        quickPreviewHelper.showQuickPreview(
                QuickPreviewHelper.QuickPreviewBuilder()
                        .setText(Utils.getDateStringFromMillis(item.note.creationDate))
                        .setRotation(OrientationUtils.getDegrees(item.note.orientation))
                        .setNoteId(item.note.identifier)
                        .setTemplateId(item.note.templateId)
                        .setAnchor(touchedView)
                        .setOnShowListener(DialogInterface.OnShowListener {
                            if (!quickPreviewShowed) quickPreviewShowed = true
                        })
                        .setOnDismissListener(DialogInterface.OnDismissListener { })
        )
    }

    private fun updateQuickPreview(e: MotionEvent) {
        if (!quickPreviewShowed) {
            return
        }

        val rv = recyclerView
        // When the finger is over no row, the dialog is dismissed but quickPreviewShowed stays
        // set, so a later move onto a different row shows a new preview.
        val v = rv?.findChildViewUnder(e.x, e.y) ?: run {
            quickPreviewHelper.dismiss()
            return
        }

        val index = recyclerView?.getChildAdapterPosition(v) ?: -1
        if (!isQuickPreviewShowable(index)) {
            return
        }

        // Example: the preview is on row 3 and the finger moves onto row 5, so the index becomes 5
        // and the dialog is re-shown anchored to row 5; further moves within row 5 change nothing.
        if (lastQuickPreviewIndex != index) {
            lastQuickPreviewIndex = index
            showQuickPreview(v, index)
        }
    }

    private fun dismissQuickPreview(e: MotionEvent) {
        if (!quickPreviewShowed) {
            return
        }

        val rv = recyclerView
        val v = rv?.findChildViewUnder(e.x, e.y)

        // Cleared before dismissing, so both touch callbacks ignore any remaining events of this
        // gesture.
        quickPreviewShowed = false
        quickPreviewHelper.dismiss()

        if (v != null) {
            val index = recyclerView?.getChildAdapterPosition(v) ?: -1
            // Releasing over a header only closes the preview; releasing over a note also opens
            // the full preview for that row and resets the last index.
            if (adapter?.isItemHeader(index) == false) {
                lastQuickPreviewIndex = -1
                listener.startPreviewActivity(v, index)
            }
        }
    }

    private fun isQuickPreviewShowable(position: Int): Boolean {
        return adapter?.isItemHeader(position) == false
    }

    /**
     * In selection mode this returns false and shows nothing; otherwise it returns true even for a
     * header, where no preview is shown.
     */
    override fun onLongPress(holder: RecyclerView.ViewHolder, position: Int): Boolean {
        if (isSelectionMode) {
            return false
        }
        if (isQuickPreviewShowable(position)) {
            showQuickPreview(holder.itemView, position)
        }
        return true
    }

    override fun onItemClick(holder: RecyclerView.ViewHolder, position: Int) {
        if (isSelectionMode) {
            checkSelection(holder, position)
        } else if (!isDoubleClick()) {
            startNotePreview(holder.itemView, position)
        }
    }

    override fun onAddItemClick() {
        if (isDoubleClick() || isSelectionMode) return
        // Inside a group this opens the add-to-group flow, passing true as the last argument when
        // the list is empty; without a group it asks for a new note.
        groupId?.let {
            listener.openAddNotesToGroup(groupId, false, adapter?.itemCount == 0)
        } ?: listener.addNewNote()
    }

    private fun startNotePreview(v: View?, position: Int) {
        if (v == null) return
        if (adapter?.isItemHeader(position) == false) {
            listener.startPreviewActivity(v, position)
        }
    }

    private fun checkSelection(holder: RecyclerView.ViewHolder, position: Int) {
        // The view's current selected state decides the toggle direction, so it must stay in step
        // with selectedPositions; e.g. tapping unselected row 4 selects the view and adds 4 and
        // its note.
        val isSelected = holder.itemView.isSelected
        holder.itemView.isSelected = !isSelected

        if (!isSelected) {
            selectedPositions.add(position)
            adapter?.getNote(position)?.note?.let {
                selectedNotes.add(it)
            }
        } else {
            selectedPositions.remove(position)
            adapter?.getNote(position)?.note?.let {
                selectedNotes.remove(it)
            }
        }

        // Both event arguments carry the same selection count.
        ToolbarBus.publish(SelectionItemEvent(selectedPositions.size, selectedPositions.size))
    }

    override fun clearSelection() {
        // Bound rows are deselected directly, and rows without a view holder are re-bound through
        // notifyItemChanged; this loop runs before super.clearSelection because it still needs the
        // positions.
        selectedPositions.forEach { position ->
            recyclerView?.findViewHolderForAdapterPosition(position)?.let { holder ->
                holder.itemView.isSelected = false
            } ?: adapter?.notifyItemChanged(position)
        }

        super.clearSelection()
    }

    fun saveSelectionStates(): Bundle {
        val save = Bundle()
        save.putIntegerArrayList(SELECTION_POSITIONS, selectedPositions)
        save.putBoolean(SELECTIONS_STATE, isSelectionMode)
        return save
    }

    fun restoreSelectionStates(savedStates: Bundle): List<Int>? {
        val selectedPosition = savedStates.getIntegerArrayList(SELECTION_POSITIONS)
        // Positions are restored before the mode is set, so a saved mode of false triggers
        // clearSelection and leaves nothing selected.
        restoreSelections(selectedPosition)
        isSelectionMode = savedStates.getBoolean(SELECTIONS_STATE)
        return selectedPosition
    }

    private fun restoreSelections(selected: List<Int>?) {
        // A missing list keeps the current selection; only positions are restored, not
        // selectedNotes.
        if (null == selected) return
        selectedPositions.clear()
        selectedPositions.addAll(selected)
    }
}
