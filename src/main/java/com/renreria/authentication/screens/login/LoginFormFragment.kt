/*
 * Login form screen that keeps LoginFormViewModel in step with the email and password fields and
 * reflects its state back onto the views. Each keystroke is forwarded to the view model. When a
 * field loses focus, the view model recomputes and publishes that field's error. A login request
 * can start from the button or from the keyboard's done action, but only while the button is
 * enabled. The setViewsEnabled override sets the button to enabled only when nothing is loading
 * and the input is valid. When the view model reports a successful login, the hosting activity is
 * closed.
 */
package com.renreria.authentication.screens.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.authentication.R
import com.renreria.authentication.UserManager
import com.renreria.authentication.screens.BaseFragment
import com.renreria.authentication.screens.EmailInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.InvalidCredentialsError
import com.renreria.authentication.screens.PasswordInputError
import com.renreria.nimbus.authentication.ui.login.LoginFragment
import com.renreria.nimbus.authentication.ui.utils.launchCustomTab
import com.renreria.nimbus.authentication.ui.utils.setBlankError

class LoginFormFragment : BaseFragment<LoginFormViewModel>() {

    /**
     * [showForgotPassLabel] property determines whether the forgot password label is shown.
     * The label is shown only when the parent fragment is [LoginFragment], otherwise it is hidden.
     *
     * @see LoginFragment
     */
    private val showForgotPassLabel: Boolean
        get() = parentFragment is LoginFragment

    /**
     * The view is looked up on every read rather than cached, so this must only be read while the
     * fragment has a view; otherwise requireView throws.
     */
    override val errorTextView: TextView get() {
        return requireView().findViewById(R.id.signInErrorTv)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.renreria_id_fragment_login_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clicks go through login(), which checks the enabled state again instead of calling the
        // view model directly.
        requireView().findViewById<Button>(R.id.signInLoginBtn).setOnClickListener {
            login()
        }

        val forgotPassLabel = requireView().findViewById<TextView>(R.id.signInForgotPassTv)
        // GONE rather than INVISIBLE, so the hidden label takes no space in the layout.
        forgotPassLabel.visibility = if (showForgotPassLabel) View.VISIBLE else View.GONE

        forgotPassLabel.setOnClickListener {
            // Opens the forgot-password address held by UserManager in a custom tab.
            launchCustomTab(UserManager.forgotPassUrl)
        }

        // These run after the view exists because they use requireView and viewLifecycleOwner.
        initLiveDataObservers()
        initEditTexts()
    }

    /**
     * An InvalidCredentialsError marks both fields. For example, [InvalidCredentialsError] flags
     * email and password, [EmailInputError] flags only email, and an empty list passes false to
     * both.
     */
    override fun updateFieldErrorState(fieldErrors: List<InputError>) {
        requireView().findViewById<TextInputLayout>(R.id.signInEmailField).setBlankError(
            fieldErrors.any { it is EmailInputError || it is InvalidCredentialsError })
        requireView().findViewById<TextInputLayout>(R.id.signInPasswordField).setBlankError(
            fieldErrors.any { it is PasswordInputError || it is InvalidCredentialsError })
    }


    private fun initLiveDataObservers() {
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed. A
        // false value is ignored, and activity is null once the fragment is detached.
        viewModel.isLoggedIn().observe(viewLifecycleOwner, Observer { isLoggedIn ->
            if (isLoggedIn) {
                activity?.finish()
            }
        })
    }

    private fun initEditTexts() {
        requireView().findViewById<TextInputLayout>(R.id.signInEmailField).editText?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // The whole current text is sent on every change, so the view model always holds
                // the latest field content.
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    val email = text.toString()
                    viewModel.setEmail(email)
                }

                override fun afterTextChanged(editable: Editable?) {}


            })
        // setEmail publishes the error list only when the email is valid. An error for a
        // half-typed address is therefore stored but first shown here, when the field loses focus.
        requireView().findViewById<TextInputLayout>(R.id.signInEmailField).editText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.updateEmailErrorStatus()
                    viewModel.updateInputErrors()
                }
            }

        requireView().findViewById<TextInputLayout>(R.id.signInPasswordField).editText?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    text: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    val password = text.toString()
                    viewModel.setPassword(password)
                }

                override fun afterTextChanged(editable: Editable?) {}

            })
        requireView().findViewById<TextInputLayout>(R.id.signInPasswordField).editText?.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.updatePasswordErrorStatus()
                    viewModel.updateInputErrors()
                }
            }
        // The done action refreshes the password error before trying login, which is still skipped
        // if the button is disabled. Returning false leaves the action unconsumed.
        requireView().findViewById<TextInputLayout>(R.id.signInPasswordField).editText?.setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        viewModel.updatePasswordErrorStatus()
                        viewModel.updateInputErrors()
                        login()
                    }
                    return false
                }

            })
    }

    /**
     * The button's enabled state acts as the gate, so a request cannot start while loading or with
     * invalid input.
     */
    fun login() {
        if (requireView().findViewById<Button>(R.id.signInLoginBtn).isEnabled) {
            viewModel.login()
        }
    }

    /**
     * For example, isLoading=false with hasValidInput=true enables everything. isLoading=true
     * disables the button and both text fields regardless of validity.
     */
    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)
        requireView().findViewById<Button>(R.id.signInLoginBtn).isEnabled = !isLoading && hasValidInput
        requireView().findViewById<TextInputEditText>(R.id.signInEmailEt).isEnabled = !isLoading
        requireView().findViewById<TextInputEditText>(R.id.signInPasswordEt).isEnabled = !isLoading
    }

    override val viewModelClass = LoginFormViewModel::class.java
}
