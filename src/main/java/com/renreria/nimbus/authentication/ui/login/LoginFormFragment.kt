/*
 * Shows the email-and-password sign-in form and passes every keystroke to LoginFormViewModel,
 * which holds the request and the validation state. Field errors are published when a field loses
 * focus or the user presses Done. The view model's error list comes back through
 * updateFieldErrorState. Login requests go through login(), which calls the view model only while
 * the sign-in button is enabled. setViewsEnabled keeps that button and the fields in step with
 * loading, validity and login state, and once isLoggedIn turns true the hosting activity gets a
 * result and finishes.
 */
package com.renreria.nimbus.authentication.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.databinding.RenreriaIdFragmentLoginFormBinding
import com.renreria.nimbus.authentication.ui.BaseFragment
import com.renreria.nimbus.authentication.ui.EmailInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.InvalidCredentialsError
import com.renreria.nimbus.authentication.ui.PasswordInputError
import com.renreria.nimbus.authentication.ui.utils.launchCustomTab
import com.renreria.nimbus.authentication.ui.utils.setBlankError

class LoginFormFragment : BaseFragment<LoginFormViewModel>() {

    /**
     * Assigned in onCreateView; errorTextView and every listener read it, so none of them may run
     * before the view exists.
     */
    private lateinit var binding: RenreriaIdFragmentLoginFormBinding

    /**
     * True only when this form is nested inside LoginFragment, and decides whether the
     * forgot-password link is shown.
     */
    private val showForgotPassLabel: Boolean
        get() = parentFragment is LoginFragment

    override val viewModelClass = LoginFormViewModel::class.java

    override val errorTextView: TextView
        get() = binding.signInErrorTv

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = RenreriaIdFragmentLoginFormBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.signInLoginBtn.setOnClickListener {
            login()
        }
        binding.signInForgotPassTv.apply {
            // GONE rather than INVISIBLE, so the hidden link takes no space when the form is used
            // on its own.
            visibility = if (showForgotPassLabel) View.VISIBLE else View.GONE
            setOnClickListener {
                launchCustomTab(getString(R.string.forgot_password_url, "https://inkspace.example/"))
            }
        }
        initLiveDataObservers()
        initEditTexts()

        // Arguments are applied after the text watchers are attached, so setting the preset email
        // goes through viewModel.setEmail and is validated like typed input; emailFixed is set
        // first. Nested in LoginFragment, the form takes the arguments the login screen was given.
        (arguments ?: parentFragment?.arguments)?.let {
            // A missing key reads as false, so the email stays editable unless the caller asked
            // otherwise.
            viewModel.emailFixed = it.getBoolean(PARAM_PRESET_EMAIL_FIXED, false)
            val presetEmail: String? = it.getString(PARAM_PRESET_EMAIL)
            presetEmail?.let { email ->
                binding.signInEmailEt.setText(email)
            }
            // A fixed email turns the field off and disables its error area, so a preset address
            // can neither be changed nor flagged.
            if (viewModel.emailFixed) {
                binding.signInEmailField.apply {
                    isEnabled = false
                    isHintAnimationEnabled = false
                    isErrorEnabled = false
                }
            }
        }
    }

    /**
     * An InvalidCredentialsError marks both fields, since a rejected login does not say which one
     * was wrong; otherwise each field reacts only to its own error type. Example: a list holding
     * only PasswordInputError flags the password field and clears the email field.
     */
    override fun updateFieldErrorState(fieldErrors: List<InputError>) {
        binding.signInEmailField.setBlankError(
            fieldErrors.any { it is EmailInputError || it is InvalidCredentialsError }
        )
        binding.signInPasswordField.setBlankError(
            fieldErrors.any { it is PasswordInputError || it is InvalidCredentialsError }
        )
    }

    private fun initLiveDataObservers() {
        viewModel.isLoggedIn.observe(viewLifecycleOwner) { isLogged ->
            if (isLogged) {
                // activity is null once the fragment is detached, and in that case nothing is
                // reported.
                activity?.apply {
                    // Result code reported to the calling activity after a successful login
                    setResult(65356)
                    finish()
                }
            }
        }
    }

    private fun initEditTexts() {
        binding.signInEmailField.editText?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every change, including the programmatic setText of a preset email, updates
                    // the request and validity in the view model.
                    viewModel.setEmail(s.toString())
                }
            })
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    viewModel.apply {
                        updateEmailErrorStatus()
                        updateInputErrors()
                    }
                }
            }
        }
        binding.signInPasswordField.editText?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.setPassword(s.toString())
                }
            })
            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    viewModel.apply {
                        updatePasswordErrorStatus()
                        updateInputErrors()
                    }
                }
            }
            // Done first publishes the password error state, then tries to log in. Returning false
            // leaves the keyboard's default handling of the action in place.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.apply {
                        updatePasswordErrorStatus()
                        updateInputErrors()
                    }
                    login()
                }
                false
            }
        }
    }

    fun login() {
        // Checking the button state keeps the Done key from sending a request the button would
        // refuse, for example while loading or with invalid input.
        if (binding.signInLoginBtn.isEnabled) {
            viewModel.login()
        }
    }

    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)
        // After login everything stays disabled even when loading ends, so the form cannot be sent
        // again before the activity finishes. Example: isLoading=false, hasValidInput=true, not
        // logged in and emailFixed=true give an enabled button and password field but a disabled
        // email field.
        val isLoggedIn = viewModel.isLoggedIn.value == true
        binding.signInLoginBtn.isEnabled = !isLoggedIn && !isLoading && hasValidInput
        binding.signInEmailEt.isEnabled = !isLoggedIn && !isLoading && !viewModel.emailFixed
        binding.signInPasswordEt.isEnabled = !isLoggedIn && !isLoading
    }

    companion object {
        private const val PARAM_PRESET_EMAIL_FIXED = "presetEmailFixed"
        private const val PARAM_PRESET_EMAIL = "presetEmail"

        /**
         * Create instance with predefined user info
         * @param presetEmail views can be prefilled with user email
         * @param presetEmailFixed email can be editable if presetEmailFixed = false
         */
        fun getInstance(presetEmail: String? = null, presetEmailFixed: Boolean = false) = LoginFormFragment().apply {
            // A null presetEmail is stored as null, so getString returns null and no text is set.
            arguments = bundleOf(
                PARAM_PRESET_EMAIL to presetEmail,
                PARAM_PRESET_EMAIL_FIXED to presetEmailFixed
            )
        }
    }
}
