/*
 * Runs a tag-management screen made of a search field, a tag list, add, clear and back buttons,
 * and an empty-state message. loadTags reads the tags from the database into allTags and hands
 * them to the adapter. Typing in the search field filters those tags without regard to case. It
 * then gives the adapter either the full list or the filtered one, and add is disabled while a
 * filter is active. Touches on the list, focus on the search field and back presses go through
 * resetSwipeViewsToDefault first, which leaves edit mode or closes an open swipe row. Back and tag
 * choices are passed to the host's TagFragmentNavigator.
 */
package com.renreria.mate.controller

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.util.Attributes
import com.google.firebase.perf.FirebasePerformance
import com.renreria.mate.R
import com.renreria.mate.adapter.TagManagerAdapter
import com.renreria.mate.adapter.TagManagerAdapter.TagManagerBackgroundController
import com.renreria.mate.adapter.TagManagerAdapter.TagManagerClickDelegate
import com.renreria.mate.model.InkspaceTag
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.uicommon.utils.KeyboardUtils
import com.renreria.mate.util.TagUtils
import java.util.regex.Pattern

class TagManagerController(private val context: Context, private val managerNavigator: TagFragmentNavigator, contentView: View) : TagManagerClickDelegate {
    private val tagManagerRecyclerView: RecyclerView = contentView.findViewById(R.id.tag_manager_recycler_view)
    private val tagSearchView: EditText = contentView.findViewById(R.id.text_search_toolbar_search_view)
    private val tagSearchBtnClear: View = contentView.findViewById(R.id.text_search_toolbar_clear)
    private val tagBtnAdd: View = contentView.findViewById(R.id.tag_btn_add)
    private val tagBtnBack: View = contentView.findViewById(R.id.text_search_toolbar_close)
    private val noTagsView: View = contentView.findViewById(R.id.text_search_message_container)


    /**
     * loadTags clears and refills this list in place rather than reassigning it, so filteredTags,
     * which starts out as this same object, sees reloads until the first text change.
     */
    private val allTags: MutableList<InkspaceTag> = ArrayList()

    /**
     * Each text change replaces this with a new list.
     */
    private var filteredTags: List<InkspaceTag> = allTags
    private val tagManagerAdapter: TagManagerAdapter = TagManagerAdapter(context, this)

    private val recyclerViewOnScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Only the start of a drag leaves edit mode, so a list that is still settling from a fling
        // keeps it.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Leave edit mode once the user starts dragging the list
            if (newState !== RecyclerView.SCROLL_STATE_SETTLING
                    && tagManagerAdapter.isInEdit
                    && newState === RecyclerView.SCROLL_STATE_DRAGGING) {
                tagManagerAdapter.exitEditMode()
            }

        }
    }

    /**
     * Returns true only when a touch actually exited edit mode or closed a swipe row, which
     * consumes that touch; otherwise the RecyclerView handles it as usual.
     */
    private val recyclerViewOnTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return resetSwipeViewsToDefault()
        }
    }

    private val searchViewFocusListener: View.OnFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            if(hasFocus) {
                resetSwipeViewsToDefault()
            } else {
                // When the search field loses focus, the keyboard is hidden for that field.
                KeyboardUtils.hideKeyboard(context, view!!)
            }
        }
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        // Tracks whether the search text is empty; typing "a" makes it false, which shows the
        // clear button and disables add.
        var noFilter = true
        override fun beforeTextChanged(cs: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(cs: CharSequence?, i: Int, i1: Int, i2: Int) {
            // Filtering runs even for empty text, where the quoted empty pattern matches every
            // name, so filteredTags then holds every tag.
            filteredTags = filterTags(allTags, cs.toString())
            noFilter  = cs!!.isEmpty()
            if(noFilter) {
                tagManagerAdapter.setFilteredData(allTags, noFilter)
            } else {
                tagManagerAdapter.setFilteredData(filteredTags, noFilter)
            }
            tagSearchBtnClear.visibility = if (noFilter) View.GONE else View.VISIBLE
            // Add is enabled only while the search text is empty.
            tagBtnAdd.isEnabled = noFilter
        }
        override fun afterTextChanged(editable: Editable?) {}
    }

    private val editorTextListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Returning true consumes every editor action, such as the keyboard's search or done
            // key, so no default action follows.
            return true
        }
    }

    /**
     * The adapter drives the empty-state container through this object; setText takes string
     * resource ids, not literal text.
     */
    private val backgroundController: TagManagerBackgroundController = object : TagManagerBackgroundController {
        override fun setText(titleText: Int, descText: Int) {
            val text_search_message_header = noTagsView.findViewById<TextView>(R.id.text_search_message_header)
            val text_search_message_text = noTagsView.findViewById<TextView>(R.id.text_search_message_text)

            text_search_message_header.setText(titleText)
            text_search_message_text.setText(descText)
        }

        override fun showBackground(show: Boolean) {
            if (show) {
                noTagsView.visibility = View.VISIBLE
            } else {
                noTagsView.visibility = View.GONE
            }
        }

        override fun isShown(): Boolean {
            return noTagsView.visibility == View.VISIBLE



        }
    }

    init {
        // Consume touches so they don't reach the views underneath
        contentView.setOnTouchListener { _, _ -> true }

        // The listeners are attached and the adapter is configured and attached before loadTags
        // runs, so the first data load reaches an adapter that already has its observer and
        // background controller.
        tagSearchView.addTextChangedListener(textWatcher)
        tagSearchView.setOnEditorActionListener(editorTextListener)
        tagSearchView.setHint(R.string.tag_manager_search_hint)
        tagSearchView.onFocusChangeListener = searchViewFocusListener

        tagSearchBtnClear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearSearch()
            }
        })

        tagBtnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                tagManagerAdapter.addTag(InkspaceTag())
            }
        })

        tagBtnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                managerNavigator.onBackPressed()
            }
        })

        // The swipe library's Single mode keeps at most one row open at a time.
        tagManagerAdapter.setMode(Attributes.Mode.Single)
        tagManagerAdapter.registerAdapterDataObserver(getAdapterObserver())
        tagManagerAdapter.backgroundController = backgroundController
        backgroundController.setText(R.string.tag_manager_no_tags_title, R.string.tag_manager_no_tags_description)

        tagManagerRecyclerView.adapter = tagManagerAdapter
        tagManagerRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        tagManagerRecyclerView.addOnScrollListener(recyclerViewOnScrollListener)
        tagManagerRecyclerView.setOnTouchListener(recyclerViewOnTouchListener)

        loadTags()
    }

    /**
     * Hides the keyboard and then reports true when edit mode or a swipe row was reset, so the
     * caller can treat back as consumed; false means nothing was open.
     */
    fun onBackConsumed() : Boolean {
        KeyboardUtils.hideKeyboard(context, tagSearchView)
        return resetSwipeViewsToDefault()
    }

    fun loadTags(){
        // The trace covers the synchronous database read, the conversion and the adapter update.
        val myTrace = FirebasePerformance.startTrace("TagManagerController loadTags")

        val instance = DatabaseManager.getInstance(context)
        val tagsManager  = instance.tagsManager
        allTags.clear()
        allTags.addAll(TagUtils.toInkspaceTags(tagsManager.tags))
        tagManagerAdapter.setData(allTags)

        myTrace.stop()
    }

    private fun filterTags(allTags: List<InkspaceTag>, predicate: String): List<InkspaceTag> {
        // Pattern.quote makes the text literal and (?i) ignores case, so "a.b" matches "A.B" or
        // "xa.by" but not "axb".
        val regex = Regex("(?i)" + Pattern.quote(predicate))
        return allTags.filter { regex.containsMatchIn(it.tagName) }.toMutableList()
    }

    private fun getAdapterObserver(): RecyclerView.AdapterDataObserver {
        return object: RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Any insertion, such as the blank tag added by the add button, scrolls the list
                // toward its end.
                tagManagerRecyclerView.smoothScrollToPosition(tagManagerAdapter.itemCount)
                super.onItemRangeInserted(positionStart, itemCount)
            }
        }
    }

    private fun resetSwipeViewsToDefault() : Boolean{
        var result  = false

        // Edit mode comes first: if a row is also open, only edit mode is exited on this call, and
        // the row stays open until the next reset.
        if (tagManagerAdapter.isInEdit) {
            tagManagerAdapter.exitEditMode()
            result = true;
        } else if (tagManagerAdapter.isItemOpen()) {
            tagManagerAdapter.closeAllItems()
            result = true;
        }

        return result
    }


    private fun clearSearch() {

        // Clearing the text fires textWatcher with empty text, which restores the full list, hides
        // the clear button and enables add again.
        tagSearchView.getText().clear()

    }

    /**
     * The adapter reports the tapped tag's string, and the navigator finishes the screen with it
     * as the result.
     */
    override fun onManagerTagClicked(filter: String) {
        managerNavigator.finishWithResult(filter)
    }

    /**
     * The host implements this to handle the back button and to receive the chosen tag.
     */
    interface TagFragmentNavigator {
        fun onBackPressed()
        fun finishWithResult(selectedTag: String)
    }
}
