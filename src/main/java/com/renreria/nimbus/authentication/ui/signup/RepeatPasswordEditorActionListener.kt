/*
 * Handles the keyboard's done action on the repeat-password field by re-validating the repeated
 * password, recomputing input errors and then trying to move to the terms screen.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

internal class RepeatPasswordEditorActionListener(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : TextView.OnEditorActionListener {

    override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.signUpViewModel.apply {
                updateRepeatPasswordErrorStatus()
                updateInputErrors()
            }
            // Runs after the validation calls, so the view model's errors are refreshed before
            // navigateToTerms reads hasInputErrors.
            fragment.navigateToTerms()
        }
        // Returning false leaves the action unconsumed, so the editor's default handling of done
        // still runs.
        return false
    }
}
