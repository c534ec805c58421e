/*
 * Re-validates the repeated password when its field loses focus, refreshing its error status and
 * the combined input errors in the view model.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.material.textfield.TextInputLayout

internal class RepeatPasswordFocusLossListener(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(editText: View?, hasFocus: Boolean) {
        // Ignored unless the fragment is at least resumed.
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.signUpViewModel.apply {
                updateRepeatPasswordErrorStatus()
                updateInputErrors()
            }
        }
    }
}
