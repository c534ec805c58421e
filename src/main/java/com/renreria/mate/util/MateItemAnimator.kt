package com.renreria.mate.util

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * The library grid's animator. A changed item keeps its holder, so a re-rendered thumbnail is
 * rebound in place instead of cross-fading between two copies of the cell.
 */
class MateItemAnimator : DefaultItemAnimator() {
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>) = true
}
