/*
 * Reads a dialog page's image, title, text, button labels and ids, inner layout and a
 * language-list flag from XML attributes during construction. In onFinishInflate it inflates the
 * inner layout into itself and fills or hides each child view from those values. The positive and
 * negative buttons take the configured ids only at that point. delegateClickHandling and
 * setButtonsEnabled find the buttons by those ids, so they only reach them after inflation has
 * finished; before that every lookup returns null and the call does nothing.
 */
package com.renreria.mate.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryDialogAdapter
import com.renreria.mate.language.HWRLanguage
import com.renreria.mate.util.Utils

class LibraryDialogPage(context: Context, attrs: AttributeSet?)
    : LinearLayout(context, attrs, R.attr.libraryDialogPageStyle), LibraryDialogAdapter.LibraryPage {

    /**
     * Filled by initFromAttributes; in onFinishInflate a null or empty text or button label hides
     * its view, and a null title leaves the title blank.
     */
    private var imageBackground : Drawable? = null
    private var title : String? = null
    private var text : String? = null
    private var buttonPositiveText : String? = null
    private var buttonNegativeText : String? = null
    private var showWhatsNewLanguages: Boolean = false

    /**
     * Start as the ids used in the default layout and can be replaced by attributes; they are also
     * the ids the buttons are looked up by after inflation.
     */
    private var buttonPositiveId = R.id.library_dialog_page_button_positive
    private var buttonNegativeId = R.id.library_dialog_page_button_negative
    private var libraryDialogPageLayout = R.layout.library_dialog_page

    init {
        initFromAttributes(attrs)
    }

    private fun initFromAttributes(attrs: AttributeSet?) {
        // Each matching branch overwrites a field's default, and the getResourceId fallbacks keep
        // the default id or layout when an attribute holds no resource reference; the TypedArray
        // is recycled at the end and must not be read after that.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.LibraryDialogPage, 0, 0)
        val count = ta.length()
        for (i in 0 until count) {
            val attr = ta.getIndex(i)
            if (attr == R.styleable.LibraryDialogPage_imageBackground) {
                imageBackground = ta.getDrawable(attr)
            } else if (attr == R.styleable.LibraryDialogPage_pageTitle) {
                title = ta.getString(attr)
            } else if (attr == R.styleable.LibraryDialogPage_pageText) {
                text = ta.getString(attr)
            } else if (attr == R.styleable.LibraryDialogPage_pagePositiveButtonText) {
                buttonPositiveText = ta.getString(attr)
            } else if (attr == R.styleable.LibraryDialogPage_pagePositiveButtonId) {
                buttonPositiveId = ta.getResourceId(attr, R.id.library_dialog_page_button_positive)
            } else if (attr == R.styleable.LibraryDialogPage_pageNegativeButtonText) {
                buttonNegativeText = ta.getString(attr)
            } else if (attr == R.styleable.LibraryDialogPage_pageNegativeButtonId) {
                buttonNegativeId = ta.getResourceId(attr, R.id.library_dialog_page_button_negative)
            } else if (attr == R.styleable.LibraryDialogPage_libraryDialogPageLayout) {
                libraryDialogPageLayout = ta.getResourceId(attr, R.layout.library_dialog_page)
            } else if (attr == R.styleable.LibraryDialogPage_showWhatsNewLanguages) {
                showWhatsNewLanguages = ta.getBoolean(attr, false)
            }
        }
        ta.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the inner layout's views to this LinearLayout, after
        // any children declared in XML, so the lookups below search both.
        View.inflate(context, libraryDialogPageLayout, this)

        findViewById<ImageView>(R.id.library_dialog_page_image)?.run {
            background = imageBackground
        }

        findViewById<TextView>(R.id.library_dialog_page_title)?.run {
            setText(title)
        }

        findViewById<TextView>(R.id.library_dialog_page_text)?.run {
            val pageText = this@LibraryDialogPage.text
            // GONE rather than just left empty, so a missing text takes no space in the page.
            if (!pageText.isNullOrEmpty()) setText(pageText) else visibility = View.GONE
        }

        findViewById<Button>(R.id.library_dialog_page_button_positive)?.run {
            if (!buttonPositiveText.isNullOrEmpty()) {
                // From here on the button answers to buttonPositiveId, the id that
                // delegateClickHandling looks it up by.
                id = buttonPositiveId
                setText(buttonPositiveText)
            } else {
                // A hidden button keeps its layout id instead of taking buttonPositiveId.
                visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.library_dialog_page_button_negative)?.run {
            if (!buttonNegativeText.isNullOrEmpty()) {
                id = buttonNegativeId
                setText(buttonNegativeText)
            } else {
                visibility = View.GONE
            }
        }

        // When the flag is false the list keeps whatever visibility the inner layout gives it and
        // gets no adapter.
        if (showWhatsNewLanguages) {
            findViewById<ListView>(R.id.language_lv)?.run {
                visibility = View.VISIBLE
                // Each item from HWRLanguage.getWhatsNewLanguages() is shown as its toString() in
                // the title_tv view of the item layout.
                adapter = ArrayAdapter(context, R.layout.whats_new_language_item,
                    R.id.title_tv, HWRLanguage.getWhatsNewLanguages())
            }
        }
    }

    /**
     * One listener serves both buttons, so it can tell them apart by the clicked view's id; the
     * acceptButton is wired as well only when Utils.isBravetecVariant() returns true.
     */
    override fun delegateClickHandling(onClickListener: View.OnClickListener) {
        findViewById<Button>(buttonPositiveId)?.setOnClickListener(onClickListener)
        findViewById<Button>(buttonNegativeId)?.setOnClickListener(onClickListener)
        if (Utils.isBravetecVariant()) {
            findViewById<Button>(R.id.acceptButton)?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Only the two button ids are touched here, so the acceptButton wired in delegateClickHandling
     * keeps its enabled state.
     */
    override fun setButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(buttonPositiveId)?.isEnabled = enabled
        findViewById<Button>(buttonNegativeId)?.isEnabled = enabled
    }
}
