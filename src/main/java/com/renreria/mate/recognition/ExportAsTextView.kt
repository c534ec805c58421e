/*
 * Shows the result of text recognition as plain text, as HTML in a WebView, or as an error
 * message, with a progress bar while work is running. After inflation it adds its own toolbar
 * layout into the transparent toolbar, and it sends clicks from the toolbar items, the language
 * option and the export button to one outside listener. Showing progress disables the language
 * option and the export button. Each result setter shows its target view and then calls
 * hideProgress, which enables them again.
 */
package com.renreria.mate.recognition

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renreria.mate.R
import com.renreria.mate.uicommon.view.extensions.gone
import com.renreria.mate.uicommon.view.extensions.show
import com.renreria.mate.view.ToolbarView
import java.nio.charset.StandardCharsets

class ExportAsTextView(context: Context, attrs: AttributeSet): ToolbarView(context, attrs) {

    /**
     * Each view is looked up on first use and then cached, so none of these may be read before the
     * child views exist.
     */
    private val languageOption by lazy { findViewById<View>(R.id.export_as_text_language_container) }
    private val exportButton by lazy { findViewById<View>(R.id.export_as_text_export_button) }
    private val progress by lazy { findViewById<ProgressBar>(R.id.export_as_text_progress) }
    private val textView by lazy { findViewById<TextView>(R.id.export_as_text_recognized_text) }
    private val richTextView by lazy { findViewById<WebView>(R.id.export_as_html) }
    private val currentLanguageTextView by lazy { findViewById<TextView>(R.id.export_as_text_language) }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Must run after super.onFinishInflate so the toolbar is in place; attachToRoot true makes
        // the inflated items children of that toolbar.
        LayoutInflater.from(context).inflate(R.layout.toolbar_layout_export_as_text, findViewById<Toolbar>(R.id.toolbar_transparent), true)
    }

    /**
     * One listener gets every click, so it has to tell the sources apart by view id.
     */
    fun delegateClickHandling(clickListener: OnClickListener) {
        setToolbarItemsListener(clickListener)

        languageOption.setOnClickListener(clickListener)
        exportButton.setOnClickListener(clickListener)
    }

    fun hideProgress() {
        progress.gone()

        languageOption.isEnabled = true
        exportButton.isEnabled = true
    }

    fun showProgress() {
        progress.show()

        languageOption.isEnabled = false
        exportButton.isEnabled = false
    }

    /**
     * errorText is a string resource id, not literal text.
     */
    fun setErrorText(errorText: Int) {
        textView.setText(errorText)
        textView.show()

        hideProgress()
    }

    fun setRecognizedText(recognizedText: String) {
        textView.text = recognizedText
        textView.show()

        hideProgress()
    }

    fun setRecognizedRichText(recognizedText: String) {
        // The HTML is read as UTF-8, with empty base and history URLs.
        richTextView.loadDataWithBaseURL("", recognizedText, "text/html", StandardCharsets.UTF_8.name(), "")
        richTextView.show()

        hideProgress()
    }

    fun setLanguage(language: String) {
        currentLanguageTextView.text = language
    }

    /**
     * hideProgress only changes isEnabled, so once hidden the option stays gone.
     */
    fun hideLanguageOption() {
        languageOption.gone()
    }

    companion object {
        private val TAG by lazy { ExportAsTextView::class.java.simpleName }
    }
}
