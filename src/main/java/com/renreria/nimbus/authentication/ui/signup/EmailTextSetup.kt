/*
 * Runnable that, once the fragment posts it to the email layout, attaches a text watcher that
 * copies every change of the email text into the view model.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

internal class EmailTextSetup(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : Runnable {

    override fun run() {
        // If the layout has no edit text, no watcher is attached.
        layout.editText?.run {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Receives the full current text, not only the changed span.
                    fragment.signUpViewModel.setEmail(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }
    }
}
