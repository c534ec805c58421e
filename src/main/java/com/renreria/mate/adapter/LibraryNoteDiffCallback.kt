package com.renreria.mate.adapter

import androidx.recyclerview.widget.DiffUtil
import com.renreria.mate.model.LibraryNote

/**
 * Rows are the same item when LibraryNote.equals says so (same section header or same note). A
 * note's row is unchanged while its modification date and orientation are.
 */
class LibraryNoteDiffCallback(private val oldList: List<LibraryNote>, private val newList: List<LibraryNote>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition] == newList[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.isHeader || (old.note.lastModifiedDate == new.note.lastModifiedDate && old.note.orientation == new.note.orientation)
    }
}
