/*
 * Shows a list of tags inside a dialog body, each in one of three applied states, and lets the
 * user toggle them so a caller can later read which tags changed. Assigning tags copies the list
 * into the private adapter, resizes the recycler, and swaps between the list and an empty-state
 * layout. A click flips a row's state only in the adapter's copy, so the assigned tags stay as the
 * baseline. appliedTags and removedTags compare the two lists by index and rely on them having the
 * same order and length.
 */
package com.renreria.mate.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R

class TagsDialogContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CoordinatorLayout(context, attrs, defStyleAttr) {

    private val tagsRecycler: RecyclerView by lazy { findViewById<RecyclerView>(R.id.tag_dialog_recycler_view) }
    private val tagsAdapter: TagManagerDialogAdapter = TagManagerDialogAdapter()
    private val noTagsLayout: View by lazy { findViewById<View>(R.id.tag_dialog_no_tags_layout) }

    /**
     * Assigning replaces any toggles the user already made, because updateTags reloads the adapter
     * from this list.
     */
    var tags : List<Tag> = emptyList()
        set(value) {
            field = value
            updateTags(value)
        }

    /**
     * Names of tags that are ALL now but were not ALL when assigned. For example, a tag going from
     * SOME to ALL counts, while one that was already ALL and stayed ALL does not.
     */
    val appliedTags: List<String>
        get() = tagsAdapter.tags.filterIndexed { index, tag ->
            tag.state == TagAppliedState.ALL
                    && tags[index].state != TagAppliedState.ALL }
            .map { it.name }

    /**
     * Same comparison as appliedTags, but for tags that were SOME or ALL when assigned and are now
     * NONE.
     */
    val removedTags: List<String>
        get() = tagsAdapter.tags.filterIndexed { index, tag ->
            tag.state == TagAppliedState.NONE
                    && tags[index].state != TagAppliedState.NONE }
            .map { it.name }

    /**
     * Inflation has to happen before anything touches tagsRecycler or noTagsLayout, because their
     * lazy findViewById lookups need the inflated children.
     */
    init {
        View.inflate(context, R.layout.dialog_tag_manager, this)
        tagsRecycler.adapter = tagsAdapter
    }

    private fun updateTags(tags: List<Tag>) {

        // adjustViewHeight reads the tags field rather than this parameter; the setter has already
        // stored it by this point.
        adjustViewHeight()

        if (tags.isEmpty()) {
            noTagsLayout.visibility = View.VISIBLE
            tagsRecycler.visibility = View.GONE
        } else {
            tagsRecycler.visibility = View.VISIBLE
            noTagsLayout.visibility = View.GONE
        }

        tagsAdapter.setTags(tags)
    }

    private fun adjustViewHeight() {
        // Above this many tags the list is capped at the maximum dialog height
        val composedHeight = 6
        var newDialogHeight = LayoutParams.WRAP_CONTENT
        // With 7 or more tags the recycler gets the fixed maximum height and scrolls; with 6 or
        // fewer it wraps its content.
        if (tags.size > composedHeight) {
            newDialogHeight = context.resources.getDimensionPixelSize(R.dimen.tag_manager_dialog_max_height)
        }

        // A new LayoutParams is built only when the recycler has none yet; otherwise the existing
        // params are reused and only their height changes.
        val layoutParams = tagsRecycler.layoutParams ?: CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            newDialogHeight
        )

        layoutParams.height = newDialogHeight

        tagsRecycler.layoutParams = layoutParams
        // A fresh vertical layout manager is set on every assignment of tags.
        tagsRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }

    data class Tag(val name: String, val state: TagAppliedState)

    enum class TagAppliedState {
        NONE, SOME, ALL
    }

    private class TagManagerDialogAdapter : RecyclerView.Adapter<TagManagerDialogAdapter.TagManagerDialogViewHolder>() {

        val tags: MutableList<Tag> = mutableListOf()

        class TagManagerDialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val btnApplyStateful: TintableImageView =
                itemView.findViewById(R.id.tag_dialog_btn_apply)

            private val txtItemName: TextView =
                itemView.findViewById(R.id.tag_dialog_text_name)

            fun bind(tagName: String, state: TagAppliedState) {
                txtItemName.text = tagName
                // Bold marks a tag that is applied to some or all items.
                txtItemName.typeface = if (state == TagAppliedState.NONE) Typeface.DEFAULT else Typeface.DEFAULT_BOLD
                setTagAppliedState(state)
            }

            // Both flags are cleared because setTagAppliedState sets only one flag per state and
            // never clears the other. Without this, a recycled holder could keep a stale enabled
            // or selected look.
            fun resetApplyBtnState() {
                btnApplyStateful.isEnabled = false
                btnApplyStateful.isSelected = false
            }

            private fun setTagAppliedState(state: TagAppliedState) {
                when (state) {
                    TagAppliedState.NONE -> {
                        btnApplyStateful.isEnabled = false
                    }
                    TagAppliedState.SOME -> {
                        btnApplyStateful.isSelected = true
                    }
                    TagAppliedState.ALL -> {
                        btnApplyStateful.isEnabled = true
                    }
                }
                val applyColor = ContextCompat.getColorStateList(itemView.context, R.color.tag_dialog_btn_apply_stateful)
                btnApplyStateful.setTintColor(applyColor)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TagManagerDialogViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.dialog_tag_manager_item, parent, false)
            val viewHolder = TagManagerDialogViewHolder(itemView)
            itemView.setOnClickListener {
                // The position is read at click time, so it reflects the row's current place.
                // getOrNull skips the click when the position is NO_POSITION (-1) or out of range.
                val currentPos = viewHolder.adapterPosition

                if (tags.getOrNull(currentPos) != null) {
                    val viewModel = tags[currentPos]
                    // ALL becomes NONE, and both SOME and NONE become ALL, so SOME can never be
                    // reached again by clicking.
                    val tagOption = when (viewModel.state) {
                        TagAppliedState.ALL -> TagAppliedState.NONE
                        TagAppliedState.SOME, TagAppliedState.NONE -> TagAppliedState.ALL
                    }
                    // Only the adapter's list changes; the tags property still holds the original
                    // states used for comparison.
                    tags[currentPos] = viewModel.copy(state = tagOption)
                    notifyItemChanged(currentPos)
                }
            }
            return viewHolder
        }

        override fun getItemCount(): Int = tags.size

        override fun onBindViewHolder(holder: TagManagerDialogViewHolder, position: Int) {
            val tag = tags[position]
            holder.bind(tag.name, tag.state)
        }

        override fun onViewRecycled(holder: TagManagerDialogViewHolder) {
            holder.resetApplyBtnState()
            super.onViewRecycled(holder)
        }

        /**
         * The tags are copied into the adapter's own list, so later toggles never mutate the list
         * passed in.
         */
        fun setTags(newTags: List<Tag>) {
            tags.clear()
            tags.addAll(newTags)
            notifyDataSetChanged()
        }

    }
}
