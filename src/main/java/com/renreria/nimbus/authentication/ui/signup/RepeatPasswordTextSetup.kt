/*
 * Runnable posted to the repeat-password layout that attaches a text watcher copying each edit of
 * the repeated password into the view model; the before and after callbacks do nothing.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

internal class RepeatPasswordTextSetup(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : Runnable {

    override fun run() {
        // Without an edit text in the layout, no watcher is attached.
        layout.editText?.run {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke sends the whole current text.
                    fragment.signUpViewModel.setRepeatPassword(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
    }
}
