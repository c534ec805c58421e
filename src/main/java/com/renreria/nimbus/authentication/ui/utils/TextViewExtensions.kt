/*
 * Builds link-style text for a TextView by substituting labels into a format string and putting
 * ClickableSpans over the matching ranges, each running its label's action. The spans only receive
 * taps once LinkMovementMethod is installed, which setClickableSpan does right after assigning the
 * text. setClickableSpanRight is a shorthand that places one label after the given text.
 */
package com.renreria.nimbus.authentication.ui.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Helps to setup clickable TextView as link.
 */
internal fun TextView.setClickableSpan(format: String, vararg clickableLabels: ClickableSpanLabel) {
    this.text = createClickableSpan(format, clickableLabels = *clickableLabels)
    this.movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Helps to setup clickable TextView as right link.
 */
internal fun TextView.setClickableSpanRight(text: String, clickableLabel: ClickableSpanLabel) {
    // For example, "No account?" with label "Sign up" gives "No account? Sign up", with only "Sign
    // up" clickable.
    this.setClickableSpan("$text %s", clickableLabel)
}

/**
 * Formats the labels into the text and makes the first occurrence of each label clickable.
 */
private fun createClickableSpan(format: String,
                                vararg clickableLabels: ClickableSpanLabel): Spannable {

    // Labels fill the %s placeholders in order: "Accept %s and %s" with "Terms" and "Privacy"
    // gives "Accept Terms and Privacy".
    val str = String.format(format, *clickableLabels.map { it.label }.toTypedArray())
    val spannableString = SpannableString(str)
    clickableLabels.indices.forEach { i ->
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val label = clickableLabels[i]
                label.action()
                widget.postInvalidate()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // This removes the underline that ClickableSpan draws by default, while the link
                // colour set by super stays.
                ds.isUnderlineText = false
            }
        }
        val label = clickableLabels[i]
        // Only the first match is found, so with format "%s or %s" and two labels "a", both spans
        // land on the first "a".
        val startWord = str.indexOf(label.label)
        spannableString.setSpan(
                clickableSpan,
                startWord,
                startWord + label.label.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spannableString
}
