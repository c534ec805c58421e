/*
 * Shows a sign-up dialog page with a login button and a label whose trailing sign-up text is a
 * clickable span. delegateClickHandling gives the same listener to the button and, through
 * externalClickListener, to the span. Until that call, taps on the span do nothing.
 */
package com.renreria.mate.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renreria.mate.R
import com.renreria.mate.adapter.LibraryDialogAdapter

class SignUpDialogPageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), LibraryDialogAdapter.LibraryPage {

    /**
     * Set only by delegateClickHandling and read at click time by the span, so a later call swaps
     * the span's target as well.
     */
    var externalClickListener: OnClickListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        (findViewById<TextView>(R.id.library_dialog_page_label_no_account)).apply {
            val notRegisteredLabelText = resources.getString(R.string.authentication_dont_have_account_label)
            val registerLabelText = resources.getString(R.string.authentication_sign_up_label)

            this.text = createRightClickableSpan(notRegisteredLabelText, registerLabelText)

            // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun delegateClickHandling(onClickListener: OnClickListener) {
        findViewById<Button>(R.id.btn_inkspace_login).setOnClickListener(onClickListener)
        externalClickListener = onClickListener
    }

    override fun setButtonsEnabled(enabled: Boolean) {
        (findViewById<Button>(R.id.btn_inkspace_login)).apply {
            isEnabled = enabled
        }
        (findViewById<TextView>(R.id.library_dialog_page_label_no_account)).apply {
            // The label is disabled together with the button.
            isEnabled = enabled
        }
    }

    /**
     * Joins label and spanText with two spaces and spans the first occurrence of spanText; for
     * example, "A" and "B" give "A  B" with the span covering index 3 up to 4.
     */
    private fun createRightClickableSpan(label: String, spanText: String): Spannable {
        SpannableString("$label  $spanText").let { spannableString ->
            val clickableSpan = object : ClickableSpan() {

                override fun onClick(widget: View) {
                    externalClickListener?.onClick(widget)
                    widget.postInvalidate()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the link colour set by super but drops the underline.
                    ds.isUnderlineText = false
                }
            }

            val spanTextPosition = spannableString.indexOf(spanText)
            spannableString.setSpan(clickableSpan, spanTextPosition, spanTextPosition + spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            return spannableString
        }
    }
}
