package com.renreria.mate.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R

/**
 * Spacing of the groups grid, which always uses big thumbnails: the big item margin on every side.
 */
class GroupItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val padding = context.resources.getDimensionPixelSize(R.dimen.library_big_item_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(padding, padding, padding, padding)
    }
}
