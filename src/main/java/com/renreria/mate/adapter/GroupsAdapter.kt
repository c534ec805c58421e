/*
 * Shows the groups held by the database's groups manager as a RecyclerView list, followed by one
 * trailing cell for adding a group. Groups live in a SortedList ordered by SortedGroupCallback,
 * which forwards every insert, removal, move and change to this adapter, so add and delete need no
 * notify calls of their own. Positions below the group count map to groups in sorted order, and
 * the last position (itemCount - 1) is always the add cell. Selection state and clicks go through
 * itemManipulator, which must be assigned before any cell is bound or clicked. Each group cell
 * loads a preview from the note of the group's first document, and that load is cancelled when the
 * holder is recycled.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import com.renreria.cloud.manager.GroupsManager
import com.renreria.cloud.models.Group
import com.renreria.mate.R
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.view.library.ImageLoader
import kotlin.properties.Delegates

class GroupsAdapter(private val context: Context) : RecyclerView.Adapter<GroupsAdapter.GroupHolder>() {

    companion object {
        private val VIEW_TYPE_GROUP = 0
        private val VIEW_TYPE_ADD = 1
    }

    /**
     * Must be assigned before the first bind, because bindGroupItem reads selection from it and
     * every holder click forwards to it; reading it unassigned throws.
     */
    lateinit var itemManipulator: BaseItemManipulator

    /**
     * Width and height in pixels for every preview container, also passed to the image loader; the
     * default -1 equals MATCH_PARENT when used as a layout size.
     */
    var previewViewSize = -1

    private var groups: SortedList<Group>? = null
    private val layoutInflater = LayoutInflater.from(context)
    private val manager: GroupsManager
    private val databaseManager = DatabaseManager.getInstance(context)

    /**
     * Changing selection mode rebinds only the last position, the add cell, so its label and icon
     * are enabled or disabled; group cells are not refreshed here.
     */
    var isSelection : Boolean by Delegates.observable(false) {
        prop, old, new ->
        notifyItemChanged(itemCount-1)
    }


    init{
        manager = databaseManager.groupsManager
        // The callback receives this adapter, so every SortedList change becomes a notify call on
        // it.
        groups = SortedList<Group>(Group::class.java, SortedGroupCallback(this))
        groups!!.addAll(manager.groups)
        this.notifyItemRangeInserted(0, manager.groups.size)
    }

    /**
     * The add cell gets a fixed id taken from a resource id, and group cells use the Group's
     * hashCode.
     */
    override fun getItemId(position: Int) =
        if (isItemAddGroup(position)) R.id.item_add_group_id.toLong() else groups!![position].hashCode().toLong()

    /**
     * Both view types inflate the same layout; binding decides which child views are visible.
     */
    override fun getItemViewType(position: Int) = if (isItemAddGroup(position)) VIEW_TYPE_ADD else VIEW_TYPE_GROUP

    override fun onViewRecycled(holder: GroupHolder) {
        super.onViewRecycled(holder)
        // Cancels any pending thumbnail load and clears the image, so a reused holder does not
        // briefly show another group's preview.
        holder.cleanup()
    }

    /**
     * Any view type other than the two constants throws IllegalArgumentException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
        val gHolder: GroupHolder
        val layout = R.layout.group_item_layout
        when (viewType) {
            VIEW_TYPE_GROUP -> {
                gHolder = GroupHolder(layoutInflater.inflate(layout, parent, false))
                return gHolder
            }
            VIEW_TYPE_ADD -> {
                gHolder = GroupHolder(layoutInflater.inflate(layout, parent, false))
            }
            else -> throw IllegalArgumentException("Unknown viewType: $viewType is passed")
        }
        return gHolder
    }

    override fun onBindViewHolder(groupHolder: GroupHolder, position: Int) {

        // Adapt size of group item
        applyLayoutParams(groupHolder.previewContainer)

        if (isItemAddGroup(position)) {
            bindAddGroupItem(groupHolder)
            return
        }
        bindGroupItem(groupHolder, position)


    }

    /**
     * Creates new RelativeLayout params when the view has none or has another type, resizes
     * existing params that differ, and returns early when they already match, which skips the
     * layout request that assigning layoutParams causes; for example, size 200 with params of
     * 200x200 returns without changes.
     */
    private fun applyLayoutParams(v: View) {
        var params = v.layoutParams as? RelativeLayout.LayoutParams
        if(params == null) {
            params = RelativeLayout.LayoutParams(previewViewSize, previewViewSize)
        } else if (params!!.width != previewViewSize || params!!.height != previewViewSize){
            params!!.width = previewViewSize
            params!!.height = previewViewSize
        } else {
            return
        }
        v.layoutParams = params
    }

    /**
     * Hides the preview and title and shows the add button; its label and icon are disabled while
     * isSelection is true.
     */
    private fun bindAddGroupItem(holder: GroupHolder) {
        holder.imageView.visibility = View.GONE
        holder.imageViewHolder.visibility = View.GONE
        holder.groupTitle.visibility = View.GONE
        holder.addButton.visibility = View.VISIBLE
        holder.itemView.findViewById<TextView>(R.id.tv_add_group).isEnabled = !isSelection
        holder.itemView.findViewById<ImageView>(R.id.icon_add_group).isEnabled = !isSelection
    }

    private fun bindGroupItem(holder: GroupHolder, position: Int) {
        checkSelection(holder, position)

        // Reverses every visibility change made by bindAddGroupItem, because a recycled holder may
        // last have shown the add cell.
        holder.imageView.visibility = View.VISIBLE
        holder.imageViewHolder.visibility = View.VISIBLE
        holder.groupTitle.visibility = View.VISIBLE
        holder.addButton.visibility = View.GONE

        // The position is below the group count here, because the last position was already sent
        // to bindAddGroupItem.
        val group = groups!![position]
        holder.groupTitle.text = group.name

        // Load group preview.
        val documentFirstDocumentId = group.firstDocumentId
        // Without a first document id or a matching note, no image is requested, and the image
        // view keeps the state that cleanup left it in.
        if (documentFirstDocumentId != null) {
            val note = databaseManager.findNoteById(documentFirstDocumentId)
            if (note != null) {
                val rotate = OrientationUtils.getDegrees(note.orientation)
                ImageLoader.getInstance(context).library(
                    holder.itemView, documentFirstDocumentId, note.templateId, previewViewSize, rotate)
            }
        }
    }

    private fun checkSelection(cell: GroupHolder, position: Int) {
        // Assigning isSelected fires the holder's observable delegate, which copies the state onto
        // the preview views.
        cell.isSelected = itemManipulator.isItemSelected(position)
    }

    override fun getItemCount(): Int {
        // One more than the group count for the add cell, so an empty list still shows one item.
        return groups!!.size() + 1
    }

    private fun isItemAddGroup(position: Int) = position == itemCount - 1

    /**
     * Positions follow the sorted order, not the order of insertion; the add cell's position is
     * past the end of this list.
     */
    fun getItem(position: Int): Group {
        return groups!![position]
    }

    /**
     * SortedList places the group by case-insensitive name and notifies this adapter through the
     * callback.
     */
    fun add(group: Group) {
        groups!!.add(group)
    }

    fun delete(group: Group) {
        // SortedList.remove returns false and changes nothing when the group is not in the list.
        groups!!.remove(group)
    }

    /**
     * Replaces the contents with the manager's current groups and then redraws every cell.
     */
    fun refreshGroups() {
        groups!!.clear()
        groups!!.addAll(manager.groups)
        this.notifyDataSetChanged()
    }

    /**
     * Declared inner so it can read itemCount, itemManipulator and context from the adapter.
     */
    inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Time in milliseconds of the last accepted click; clicks that come less than 100 ms after
         * it are dropped.
         */
        private var lastClickTime: Long = 0
        val imageView: ImageView = itemView.findViewById(R.id.img_file_thumb)
        val addButton: View = itemView.findViewById(R.id.group_add_item_button)
        val groupTitle: TextView = itemView.findViewById(R.id.group_title)
        val previewContainer: View = itemView.findViewById(R.id.group_preview_container)
        val imageViewHolder: View = itemView.findViewById(R.id.group_thumb_preview_holder)
        /**
         * Every assignment, even of an unchanged value, copies the state onto both preview views
         * so their selected state can change their look.
         */
        var isSelected: Boolean by Delegates.observable(false) {
            prop, old, new ->
            setSelection(new)
        }

        init {
            itemView.setOnClickListener(this)
        }

        internal fun setSelection(isSelected: Boolean) {
            imageViewHolder.isSelected = isSelected
            imageView.isSelected = isSelected
        }


        override fun onClick(v: View) {
            // For example, a click at 1000 ms is accepted and one at 1050 ms is dropped; only
            // accepted clicks update lastClickTime.
            if (System.currentTimeMillis() - lastClickTime < 100) return
            lastClickTime = System.currentTimeMillis()

            // adapterPosition is -1 (NO_POSITION) while the holder is detached or waiting for
            // layout, and such clicks are ignored.
            if (!isValidPosition(adapterPosition)) return
            // The last position goes to onAddItemClick, and every other position goes to
            // onItemClick together with this holder.
            if (isItemAddGroup(adapterPosition))
                itemManipulator.onAddItemClick()
            else
                itemManipulator.onItemClick(this, adapterPosition)
        }

        private fun isValidPosition(position: Int) =
            position > -1 && position < itemCount

        internal fun cleanup() {
            ImageLoader.getInstance(context).cancelRequest(imageView)
            imageView.setImageDrawable(null)
        }
    }

}
