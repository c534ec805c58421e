/*
 * Lists every known tag in a dialog and marks whether each tag is on none, some or all of the
 * selected notes. Each row's position picks a tag from the set in its iteration order.
 * determineState compares that tag's note count with the number of selected notes. The view holder
 * then uses the resulting state to set bold text, the apply button's enabled and selected flags,
 * and which delegate call a row click makes. Recycled rows have the button flags cleared before
 * they are bound again.
 */
package com.renreria.mate.dialog

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.R
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.view.TintableImageView

class TagManagerDialogAdapter(private val context: Context,
                              private val allTags: Set<String>,
                              private val selectedNoteTags: List<InkspaceTag>,
                              private val selectedNotesSize: Int,
                              private val listener: TagDialogClickDelegate):
        RecyclerView.Adapter<TagManagerDialogAdapter.TagManagerDialogViewHolder>() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagManagerDialogViewHolder {
        val view = layoutInflater.inflate(R.layout.dialog_tag_manager_item, parent, false)

        return TagManagerDialogViewHolder(view)
    }

    override fun onBindViewHolder(holder: TagManagerDialogViewHolder, position: Int) {
        // Positions index into the set's iteration order, which is why getItemCount returns the
        // set's size.
        val currentTag = allTags.elementAt(position)
        val currentState = determineState(selectedNotesSize, selectedNoteTags, currentTag)

        holder.bind(currentTag, currentState, listener)
    }

    override fun onViewRecycled(holder: TagManagerDialogViewHolder) {
        // bind sets only one button flag per state, so both are cleared first to keep a reused row
        // from showing the previous tag's state.
        holder.resetApplyBtnState()

        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return allTags.size
    }

    /**
     * For example, with 3 notes selected, a tag counted 3 gives ALL, a tag counted 2 gives SOME,
     * and a tag absent from the list gives NONE; if a tag appears more than once, the last entry
     * decides.
     */
    private fun determineState(selectedNotesCount: Int, selectedNoteTags: List<InkspaceTag>,
                               currentTag: String): TagAppliedState {
        var currentState: TagAppliedState

        if (!selectedNoteTags.map { (tag, _) -> tag }.contains(currentTag)) {
            // not applied to any
            currentState = TagAppliedState.NONE
        } else {
            // could be applied to some or all - determine which
            currentState = TagAppliedState.ALL // default to all until further checks can be performed
            selectedNoteTags.forEach { (tag, count)  ->
                if (tag == currentTag) {
                    // if the count differs from the selected notes count, it applies to only some selected notes
                    currentState = if (count == selectedNotesCount) TagAppliedState.ALL else TagAppliedState.SOME
                }
            }
        }

        return currentState
    }

    enum class TagAppliedState {
        NONE, SOME, ALL
    }

    inner class TagManagerDialogViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val btnApplyStateful: TintableImageView = itemView.findViewById(R.id.tag_dialog_btn_apply)
        private val txtItemName: TextView = itemView.findViewById(R.id.tag_dialog_text_name)

        fun bind(tagName: String, state: TagAppliedState, listener: TagDialogClickDelegate) {
            txtItemName.text = tagName
            txtItemName.setTypeface(if (state != TagAppliedState.NONE) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)

            setOnclickListener(state, listener, tagName)
            setTagAppliedState(state)
        }

        fun resetApplyBtnState() {
            btnApplyStateful.isEnabled = false
            btnApplyStateful.isSelected = false
        }

        private fun setOnclickListener(state: TagAppliedState, listener: TagDialogClickDelegate, tagName: String) {
            // Clicking adds the tag when it is missing from any selected note and removes it only
            // when every selected note has it, using the state captured at bind time.
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    when (state) {
                        TagAppliedState.NONE -> listener.applyTag(tagName)
                        TagAppliedState.SOME -> listener.applyTag(tagName)
                        TagAppliedState.ALL -> listener.removeTag(tagName)
                    }
                }

            })
        }

        private fun setTagAppliedState(state: TagAppliedState) {
            when (state) {
                TagAppliedState.NONE -> btnApplyStateful.isEnabled = false

                TagAppliedState.SOME -> btnApplyStateful.isSelected = true // stateful color background

                TagAppliedState.ALL -> btnApplyStateful.isEnabled = true
            }

            // The theme-aware overload is only available from API 23, so older versions use the
            // plain lookup.
            val tintList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful, context.theme)
            else context.resources.getColorStateList(R.color.tag_dialog_btn_apply_stateful)
            btnApplyStateful.setTintColor(tintList)
        }
    }
}
