package com.renreria.mate.adapter

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.renreria.cloud.models.Group

/**
 * This class is the callback for a sorted list of [Group].
 * Here is specified how this items should be compared, sorted, compared by content, etc.
 */
class SortedGroupCallback(private val adapter: RecyclerView.Adapter<*>) : SortedList.Callback<Group>() {

    /**
     * Sorts by name, ignoring case. A null name on either side compares as an empty string.
     */
    override fun compare(o1: Group, o2: Group) = (o1.name ?: "").compareTo(o2.name ?: "", true)

    /**
     * Two groups count as the same content when their first documents are equal. Null document
     * lists on both sides also match.
     */
    override fun areContentsTheSame(oldItem: Group, newItem: Group) = oldItem.documents?.firstOrNull() ==
        newItem.documents?.firstOrNull()

    /**
     * Item identity is Group.equals.
     */
    override fun areItemsTheSame(item1: Group, item2: Group) = item1 == item2;

    override fun onChanged(position: Int, count: Int) {
        adapter.notifyItemRangeChanged(position, count)
    }

    override fun onInserted(position: Int, count: Int) {
        adapter.notifyItemRangeInserted(position, count);
    }

    override fun onRemoved(position: Int, count: Int) {
        adapter.notifyItemRangeRemoved(position, count);
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        adapter.notifyItemMoved(fromPosition, toPosition)
    }

}
