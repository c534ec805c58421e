/*
 * Runnable posted to the password layout that attaches a text watcher copying each password edit
 * into the view model; the before and after callbacks are left empty.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

internal class PasswordTextSetup(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : Runnable {

    override fun run() {
        // If the layout holds no edit text, no watcher is attached and the view model never
        // receives password edits.
        layout.editText?.run {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Sends the whole current text on every keystroke.
                    fragment.signUpViewModel.setPassword(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
    }
}
