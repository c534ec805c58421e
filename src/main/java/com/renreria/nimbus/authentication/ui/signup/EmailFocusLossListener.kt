/*
 * Re-validates the email when its field loses focus, refreshing the email error status before
 * recomputing the combined input errors in the fragment's view model.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.material.textfield.TextInputLayout

internal class EmailFocusLossListener(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(editText: View?, hasFocus: Boolean) {
        // Focus changes that arrive while the fragment is below the resumed state are ignored.
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.signUpViewModel.apply {
                updateEmailErrorStatus()
                updateInputErrors()
            }
        }
    }
}
