package com.renreria.mate.templates.ui

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.templates.adapter.TemplateAdapter

/**
 * Puts spacingDp between template cells (half of it on each side of a cell); header rows get none.
 */
class TemplateItemDecorator(private val adapter: TemplateAdapter, private val spacingDp: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (adapter.isHeader(parent.getChildAdapterPosition(view))) {
            outRect.setEmpty()
            return
        }
        val half = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp.toFloat(), view.resources.displayMetrics).toInt() / 2
        outRect.set(half, half, half, half)
    }
}
