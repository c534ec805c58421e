package com.renreria.mate.view.library

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.adapter.LibraryRecyclerViewAdapter

/**
 * Gives each note cell the grid padding on every side, so neighbours are two paddings apart and the
 * grid's side margin (reduced by one padding) lines up. Headers get only the side padding.
 */
class SpaceItemDecoration(private val adapter: LibraryRecyclerViewAdapter, private val padding: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val vertical = if (adapter.isItemHeader(parent.getChildAdapterPosition(view))) 0 else padding
        outRect.set(padding, vertical, padding, vertical)
    }
}
