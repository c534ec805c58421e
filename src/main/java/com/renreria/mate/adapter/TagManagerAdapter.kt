/*
 * Lists tags with their counts in swipeable rows, where a swipe uncovers delete and edit buttons
 * and an inline edit layout names or renames a tag. All holders share one mutable tag list and the
 * adapter flags isInEdit, newNoteCreated and newTagPosition, which link the steps: addTag appends
 * a blank tag and records its position, binding that position opens the editor and sets
 * newNoteCreated, and acceptRename then saves it as a new tag instead of a rename. Stored tags
 * change through DatabaseManager, while backgroundController shows or hides an empty-state message
 * and must be assigned before data is set or tags change. Analytics events are logged when a tag
 * is created, renamed or removed.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.collection.ArraySet
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.renreria.mate.R
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.uicommon.utils.KeyboardUtils
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.util.TagUtils
import com.renreria.mate.view.CustomDialog

/**
 * Longest name the rename editor preloads; longer names are cut to this many characters when
 * editing starts.
 */
private const val TAG_NAME_MAX_LENGTH = 16

class TagManagerAdapter(private val context: Context, private val clickDelegate: TagManagerClickDelegate) :
    RecyclerSwipeAdapter<TagManagerAdapter.TagManagerViewHolder>() {

    /**
     * True while a row shows its edit layout; it denies swipes, makes addTag do nothing, and turns
     * a tap on any row into leaving edit mode.
     */
    var isInEdit = false

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holders created or bound and not yet recycled, kept so exitEditMode can hide the edit layout
     * in each one; the ArraySet ignores the repeated add made on every bind.
     */
    private val viewHolders = ArraySet<TagManagerViewHolder>()
    private val noTagsHeader = R.string.tag_manager_no_tags_title
    private val noTagsFooter = R.string.tag_manager_no_tags_description
    private val noResultsHeader = R.string.tag_manager_filter_title
    private val noResultsFooter = R.string.tag_manager_filter_description
    private val firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(context)
    private val databaseManager = DatabaseManager.getInstance(context)

    private var tagListDataSet: MutableList<InkspaceTag> = mutableListOf()
    /**
     * Read by setData, setFilteredData, addTag and removals, so it must be assigned before any of
     * them run.
     */
    lateinit var backgroundController: TagManagerBackgroundController
    /**
     * Set when the row of a just-added tag is bound; tells acceptRename to add a new tag to the
     * database instead of renaming an existing one.
     */
    private var newNoteCreated = false

    /**
     * Position of a tag added by addTag whose row has not been bound yet, or -1 when there is
     * none.
     */
    private var newTagPosition = -1


    interface TagManagerClickDelegate {
        fun onManagerTagClicked(tag: String)
    }

    interface TagManagerBackgroundController {
        fun showBackground(isVisible: Boolean)
        fun isShown() : Boolean
        fun setText(infoTitleText: Int, infoDescriptionText: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagManagerViewHolder {
        val view = layoutInflater.inflate(R.layout.tag_manager_swipe_item, parent, false)
        val viewHolder = TagManagerViewHolder(view)
        viewHolders.add(viewHolder)
        addSwipeListeners(viewHolder.swipeLayout)
        return viewHolder
    }

    // deny swiping while in edit mode
    // close the keyboard on swipe open
    private fun addSwipeListeners(swipeLayout: SwipeLayout) {
        // The denier is asked on each touch and reads isInEdit at that moment, so it needs no
        // update when edit mode changes.
        swipeLayout.addSwipeDenier(object : SwipeLayout.SwipeDenier {
            override fun shouldDenySwipe(event: MotionEvent?) = isInEdit
        })

        swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onOpen(layout: SwipeLayout?) {
                // Focus moves to the swipe layout, which takes it away from the edit field.
                swipeLayout.requestFocus()
                KeyboardUtils.hideKeyboard(context, swipeLayout)
            }

            override fun onStartOpen(layout: SwipeLayout?) {}
            override fun onStartClose(layout: SwipeLayout?) {}
            override fun onUpdate(layout: SwipeLayout?, leftOffset: Int, topOffset: Int) {}
            override fun onClose(layout: SwipeLayout?) {}
            override fun onHandRelease(layout: SwipeLayout?,
                                       xvel: Float,
                                       yvel: Float) {}
        })
    }

    override fun onViewRecycled(holder: TagManagerViewHolder) {
        // Dropped here so exitEditMode does not touch rows that were recycled.
        viewHolders.remove(holder)
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(viewHolder: TagManagerViewHolder, position: Int) {
        val tagName = tagListDataSet[position].tagName
        val tagCount = tagListDataSet[position].tagCount
        viewHolders.add(viewHolder)
        viewHolder.swipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        // The item manager tracks open positions and restores a row's swipe state when the row is
        // rebound for another position.
        mItemManger.bindView(viewHolder.itemView, position)
        viewHolder.bind(tagName, tagCount)
    }

    override fun getItemCount(): Int = tagListDataSet.size

    override fun getSwipeLayoutResourceId(position: Int): Int {
        return R.id.tag_swipe_layout
    }

    /**
     * The given list is kept as it is, not copied, so later adds, removals and sorts change the
     * caller's list too.
     */
    fun setData(tags: List<InkspaceTag>) {
        tagListDataSet = tags as MutableList<InkspaceTag>
        notifyDataSetChanged()
        // Shows the background only for an empty list; the message texts are left as they were.
        backgroundController.showBackground(tagListDataSet.size == 0)
    }

    /**
     * When the result is empty, isEmptyFilter chooses the no-tags texts and otherwise the
     * no-results texts; a non-empty result hides the background only if it is shown.
     */
    fun setFilteredData(tags: List<InkspaceTag>, isEmptyFilter: Boolean) {
        tagListDataSet = tags as MutableList<InkspaceTag>
        if (tagListDataSet.size == 0) {
            if (isEmptyFilter) {
                backgroundController.setText(noTagsHeader, noTagsFooter)
            } else {
                backgroundController.setText(noResultsHeader, noResultsFooter)
            }
            backgroundController.showBackground(true)
        } else {
            if (backgroundController.isShown()) {
                backgroundController.showBackground(false)
            }
        }
        notifyDataSetChanged()

    }

    // add One empty tag in the tag manager list
    fun addTag(tag: InkspaceTag) {
        // Ignored while editing, so at most one unsaved blank tag is waiting for a name.
        if (isInEdit) {
            return
        }
        // The new tag is appended at the end; recording its position lets bind open the editor on
        // exactly that row.
        newTagPosition = tagListDataSet.size
        tagListDataSet.add(newTagPosition, tag)
        notifyItemInserted(newTagPosition)

        // add analytics event
        firebaseAnalyticsUtils.makeManageTagAnalyticsEvent("TagManager", "created")

        if (backgroundController.isShown()) {
            backgroundController.showBackground(false)
        }
    }

    /**
     * Hides the edit layout in every tracked holder, drops a trailing blank tag left by an
     * unfinished add, and then clears both flags.
     */
    fun exitEditMode() {
        for (holder in viewHolders) {
            holder.setEditLayoutVisible(false)
        }
        checkAndRemoveEmptyTag()
        newNoteCreated = false
        isInEdit = false
    }

    fun isItemOpen(): Boolean {
        // Returns true unless the item manager's openItems contains -1.
        return !mItemManger.openItems.contains(-1)
    }

    private fun checkAndRemoveEmptyTag() {
        if (tagListDataSet.isEmpty()) {
            return
        } else if (tagListDataSet.last().tagName.isBlank()) {
            removeTagFromCollection(tagListDataSet.lastIndex)
        }
    }

    private fun removeTagFromCollection(position : Int) {
        tagListDataSet.removeAt(position)
        notifyItemRemoved(position)
        // add analytics event
        firebaseAnalyticsUtils.makeManageTagAnalyticsEvent("TagManager", "removed")

        // Once the last tag is gone, the background switches to the no-tags texts and is shown.
        if (tagListDataSet.size == 0) {
            backgroundController.setText(noTagsHeader, noTagsFooter)
            backgroundController.showBackground(true)
        }
    }

    /**
     * Deletes the stored tag by name first, closes the row's swipe state, and then removes it from
     * the list with its notify and analytics event.
     */
    fun deleteTag(position : Int) {
        val tagName = tagListDataSet[position].tagName
        databaseManager.deleteTag(tagName)
        mItemManger.closeItem(position)
        removeTagFromCollection(position)
    }

    /**
     * Replaces the entry with a new InkspaceTag that keeps the old count; it sends no notify,
     * because the caller sorts and then calls notifyDataSetChanged.
     */
    private fun updateTag(position : Int, newTag : String, tagCount : Int) {
        val tagName = tagListDataSet[position].tagName
        databaseManager.updateTag(tagName, newTag)
        tagListDataSet.removeAt(position)
        tagListDataSet.add(position, InkspaceTag(newTag, tagCount))
    }

    /**
     * Cuts names longer than 16 characters down to the first 16. For example, 17 or 18 characters
     * become 16.
     */
    private fun getTagName(tagName : String) : String {
        return if (tagName.length > TAG_NAME_MAX_LENGTH) {
            tagName.substring(0, TAG_NAME_MAX_LENGTH)
        } else {
            tagName
        }
    }

    /**
     * Declared inner so it can use the adapter's list, flags, context and delegate.
     */
    inner class TagManagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swipeLayout: SwipeLayout = itemView.findViewById(R.id.tag_swipe_layout)
        private val primaryView: View = swipeLayout.findViewById(R.id.tag_layout_primary)
        val tagNameText: TextView = primaryView.findViewById(R.id.tag_name)
        private val tagCountText: TextView = primaryView.findViewById(R.id.tag_count)

        private val secondaryView: View = swipeLayout.findViewById(R.id.tag_layout_secondary)
        private val btnDelete: View = secondaryView.findViewById(R.id.tag_btn_delete)
        private val btnEdit: View = secondaryView.findViewById(R.id.tag_btn_edit_text)


        private val layoutEdit: View = itemView.findViewById(R.id.tag_layout_edit_text)
        private val editTextField: EditText = layoutEdit.findViewById(R.id.tag_field_edit_text)
        val btnAccept : View = layoutEdit.findViewById(R.id.tag_btn_accept)

        /**
         * The name the row was bound with, which preloads the editor; after an accepted edit it
         * takes the accepted name.
         */
        private lateinit var oldTagText : String
        private lateinit var newTagText : String


        /**
         * Listeners are attached again on every bind, because a holder is reused for other tags
         * and positions.
         */
        fun bind(tagText: String, tagCount : Int) {
            oldTagText = tagText

            setDeleteListener()
            setEditListener()
            setPrimaryViewText(tagText, tagCount)
            setPrimaryViewClickBehavior()

            // Only the row of a just-added tag opens the editor, and newTagPosition is reset so a
            // later rebind of that position shows normal mode.
            if (adapterPosition == newTagPosition) {
                renameTag()
                newNoteCreated = true
                newTagPosition = -1
            } else {
                setEditLayoutVisible(false)
            }
        }

        fun setEditLayoutVisible(visibility: Boolean) {
            if (visibility) {
                layoutEdit.visibility = View.VISIBLE
                primaryView.visibility = View.GONE
                secondaryView.visibility = View.GONE
                layoutEdit.requestFocus()

            } else {
                layoutEdit.visibility = View.GONE
                primaryView.visibility = View.VISIBLE
                secondaryView.visibility = View.VISIBLE
                // Clearing the field also runs the text watcher, which disables accept for the now
                // empty text.
                editTextField.text.clear()
            }
        }

        private fun setPrimaryViewText(tagText: String, tagCount: Int) {
            tagNameText.text = tagText
            tagCountText.text = context.getString(R.string.tag_manager_count_text, tagCount)
        }

        // if delete is open and normal stage a click should close the swipe layout
        // if anything is in edit mode then exit it
        // otherwise notify the delegate of the clicked tag
        private fun setPrimaryViewClickBehavior() {
            // Leaving edit mode comes first, closing an open swipe row comes second, and only when
            // neither applies is the tag name passed to the delegate.
            primaryView.setOnClickListener(SingleClickListener {
                if (isInEdit) {
                    exitEditMode()
                } else if (isItemOpen()) {
                    closeAllItems()
                } else {
                    clickDelegate.onManagerTagClicked(tagNameText.text.toString())
                }
            })
        }

        private fun setDeleteListener() {
            btnDelete.setOnClickListener {
                showDeleteConfirmationDialog()
            }
        }

        private fun setEditListener() {
            editTextField.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    KeyboardUtils.hideKeyboard(context, view)
                } else {
                    KeyboardUtils.showKeyboard(context, view)
                }
            }
            editTextField.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
                // Accept on the keyboard's done action if the new tag is valid
                if (actionId == EditorInfo.IME_ACTION_DONE && btnAccept.isEnabled) {
                    acceptRename(adapterPosition)
                    return@OnEditorActionListener true
                }

                return@OnEditorActionListener false
            })
            editTextField.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    btnAccept.isEnabled = enableAcceptButton(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
            btnEdit.setOnClickListener {
                renameTag()
            }

            btnAccept.setOnClickListener {
                acceptRename(adapterPosition)
            }
        }

        // on accept should only be enabled if not blank and if
        // it not present in the current list of tags
        fun enableAcceptButton(newTagName: String): Boolean {
            // Blank text, or a name that TagUtils finds in the current list, disables the accept
            // button.
            return !newTagName.isBlank() && !TagUtils.containsTagWithName(tagListDataSet, newTagName)
        }

        /**
         * Closes this row's swipe and all others, preloads the name cut to 16 characters with the
         * cursor at its end, and turns on isInEdit; for example, a 20-character name opens with
         * its first 16 characters.
         */
        fun renameTag() {
            if (swipeLayout.openStatus == SwipeLayout.Status.Open) {
                swipeLayout.close()
            }
            oldTagText = getTagName(oldTagText)
            editTextField.setText(oldTagText)
            editTextField.setSelection(oldTagText.length)
            isInEdit = true
            closeAllItems()
            setEditLayoutVisible(true)
            KeyboardUtils.showKeyboard(context, editTextField)
        }

        fun acceptRename(position: Int) {
            // Trimmed, so typing "  work " is checked and saved as "work".
            newTagText = editTextField.text.toString().trim()
            val currentTag = tagListDataSet[position]
            val isTagAlreadyExists = TagUtils.containsTagWithName(tagListDataSet, newTagText)

            // The blank check reads the untrimmed text, while the name checks use the trimmed
            // text.
            val isValidTag = !editTextField.text.isBlank()
                    && currentTag.tagName != newTagText
                    && !isTagAlreadyExists

            // Covers accepting an unchanged, non-blank name: the editor just closes with no
            // database work.
            val isSameTag = !currentTag.tagName.isBlank() && currentTag.tagName == newTagText

            // For a just-added tag the blank entry is named in place and added to the database;
            // invalid input does nothing and the editor stays open.
            if (newNoteCreated) {
                if (isValidTag) {
                    currentTag.tagName = newTagText
                    tagNameText.text = newTagText
                    databaseManager.addTag(newTagText)
                    // Sorting may move the row, so the whole list is redrawn instead of one item.
                    tagListDataSet.sortWith(TagUtils.inkspaceTagComparator())
                    notifyDataSetChanged()
                    finishEditing()
                    newNoteCreated = false
                }

            } else {
                if (isValidTag) {
                    tagNameText.text = newTagText
                    // Renames the stored tag from the old name and replaces the list entry,
                    // keeping its count.
                    updateTag(position, newTagText, currentTag.tagCount)
                    tagListDataSet.sortWith(TagUtils.inkspaceTagComparator())
                    notifyDataSetChanged()
                    finishEditing()
                    // add analytics event
                    firebaseAnalyticsUtils.makeManageTagAnalyticsEvent("TagManager", "renamed")

                } else if (isSameTag) {
                    swipeLayout.close(false)
                    finishEditing()
                }
            }
        }

        private fun finishEditing() {
            KeyboardUtils.hideKeyboard(context, editTextField)
            setEditLayoutVisible(false)
            // oldTagText takes the accepted name, so the next rename starts from it.
            oldTagText = newTagText
            isInEdit = false
        }

        fun showDeleteConfirmationDialog() {
            CustomDialog.Builder(context)
                    .setTitleText(R.string.tag_manager_dialog_delete_title)
                    .setDescriptionText(R.string.tag_manager_dialog_delete_description, tagNameText.text)
                    .setCancelable(true)
                    .setPositiveButtonText(R.string.common_delete)
                    .setNegativeButtonText(R.string.common_cancel)
                    .setPositiveButtonClickListener(View.OnClickListener {
                        // The position is read when the delete button in the dialog is tapped, not
                        // when the dialog was built.
                        deleteTag(adapterPosition)
                    })
                    .build().show()
        }
    }

}
