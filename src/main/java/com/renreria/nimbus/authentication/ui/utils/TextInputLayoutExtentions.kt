/*
 * Extension functions on a Material TextInputLayout that wire simple callbacks to its inner
 * EditText and adjust its error and hint display. Each listener helper goes through editText, so
 * nothing is attached when the layout has no EditText. The focus and IME callbacks get the layout
 * itself, while the text callback gets the current text as a String.
 */
package com.renreria.nimbus.authentication.ui.utils

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import com.google.android.material.textfield.TextInputLayout

/**
 * Set onFocusLost TextInputLayout listener for simple event handling.
 */
internal fun TextInputLayout.setOnFocusLostListener(onFocusLostListener: (TextInputLayout) -> Unit) {
    // The callback runs on every focus loss and replaces any focus listener already set on the
    // EditText.
    this.editText?.setOnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            onFocusLostListener(this)
        }
    }
}

/**
 * Set onEditorActionDone TextInputLayout listener for simple event handling.
 */
internal fun TextInputLayout.setOnEditorActionDoneListener(onActionDoneListener: (TextInputLayout) -> Unit) {
    this.editText?.setOnEditorActionListener { v, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onActionDoneListener(this)
        }
        // Returning false leaves the action unconsumed, so the default Done handling still runs
        // after the callback.
        false
    }
}

/**
 * Set TextInputLayout error flag without message.
 */
internal fun TextInputLayout.setBlankError(isErrorEnabled: Boolean) {
    this.isErrorEnabled = isErrorEnabled
    // Activated mirrors the error flag, so state-list drawables on the EditText can react to it.
    this.editText?.isActivated = isErrorEnabled
    if (isErrorEnabled) {
        // A single space turns on the error styling while the message stays visually blank.
        error = " "
        // The second child is hidden only when there are exactly two children; any other count
        // leaves all children visible.
        if (childCount == 2) getChildAt(1).visibility = View.GONE
    }
}

/**
 * Set TextInputLayout change listener for simple event handling.
 */
internal fun TextInputLayout.setOnTextChangeListener(textChangeListener: (String) -> Unit) {
    (this.editText as? TextView)?.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Called after every change with the whole current text, not only the changed range.
            textChangeListener(s.toString())
        }
    })
}

/**
 * Marks a required field: appends an asterisk in the theme's error colour to its hint.
 */
internal fun TextInputLayout.addMandatoryAsterisk(context: Context) {
    // Color.RED is used when the theme defines no colorError.
    val color = MaterialColors.getColor(context, com.google.android.material.R.attr.colorError, Color.RED)
    // A missing hint becomes just " *", and calling this twice appends a second asterisk;
    // EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text typed at its edges.
    hint = SpannableStringBuilder(hint ?: "").append(" *", ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
