/*
 * Re-validates the password when its field loses focus while the fragment is resumed, refreshing
 * the password and repeat-password statuses before the combined input errors.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.view.View
import androidx.lifecycle.Lifecycle
import com.google.android.material.textfield.TextInputLayout

internal class PasswordFocusLossListener(
        private val layout: TextInputLayout,
        private val fragment: SignUpFragment
) : View.OnFocusChangeListener {

    override fun onFocusChange(editText: View?, hasFocus: Boolean) {
        if (!hasFocus && fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            fragment.signUpViewModel.apply {
                updatePasswordErrorStatus()
                // Called with false here, while the repeat field's own listeners call it with no
                // argument.
                updateRepeatPasswordErrorStatus(false)
                updateInputErrors()
            }
        }
    }
}
