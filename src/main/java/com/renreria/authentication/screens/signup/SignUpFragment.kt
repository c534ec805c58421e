/*
 * Runs the sign-up screen, which collects an email, a password and a repeated password and then
 * moves on to the terms screen. Every keystroke is forwarded to SignUpViewModel, but field
 * validation only runs when a field loses focus or the Done key is pressed. The fragment observes
 * the view model's password strength and shouldNavigate LiveData and redraws the strength label or
 * starts navigation from them. Typing Done, tapping the continue button and a true shouldNavigate
 * value all go through navigateToTerms. That method either asks the view model to check the email
 * or passes its request to the terms screen.
 */
package com.renreria.authentication.screens.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.authentication.R
import com.renreria.authentication.screens.BaseFragment
import com.renreria.authentication.screens.EmailInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.NonMatchingPasswordsInputError
import com.renreria.authentication.screens.PasswordInputError
import com.renreria.authentication.screens.RepeatPasswordInputError
import com.renreria.nimbus.authentication.ui.utils.ClickableSpanLabel
import com.renreria.nimbus.authentication.ui.utils.PasswordStrength
import com.renreria.nimbus.authentication.ui.utils.setBlankError
import com.renreria.nimbus.authentication.ui.utils.setClickableSpanRight

class SignUpFragment : BaseFragment<SignUpViewModel>() {

    override val viewModelClass: Class<SignUpViewModel>
        get() = SignUpViewModel::class.java

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.renreria_id_fragment_sign_up, container, false)

    /**
     * The setup helpers all call requireView, so they can only run here, once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initEditTexts()
        attachLiveDataObservers()
        setOnClickListeners()
        // The hint is built by formatting the string resource with the literal 9 as its argument.
        view.findViewById<TextView>(R.id.signUpPasswordStrengthHint).text =
            String.format(getString(R.string.authentication_password_strength_info_label), 9)
    }

    override val errorTextView: TextView
        get() = requireView().findViewById(R.id.signUpErrorTv)

    /**
     * The continue button needs both conditions: with isLoading false and hasValidInput false it
     * stays disabled while the fields remain editable. The text fields are disabled during loading
     * so their input cannot change mid-request.
     */
    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)
        requireView().findViewById<Button>(R.id.signUpContinueBtn).isEnabled = (!isLoading && hasValidInput)
        requireView().findViewById<TextInputEditText>(R.id.signUpEmailEt).isEnabled = (!isLoading)
        requireView().findViewById<TextInputEditText>(R.id.signUpPasswordEt).isEnabled = (!isLoading)
        requireView().findViewById<TextInputEditText>(R.id.signUpRepeatPasswordEt).isEnabled = (!isLoading)
    }

    /**
     * Text changes update the view model at once, but error status is recomputed only on focus
     * loss, so errors do not appear while the user is still typing.
     */
    private fun initEditTexts() {
        requireView().findViewById<TextInputLayout>(R.id.signUpEmailField).apply {
            editText?.doOnTextChanged { text, _, _, _ -> viewModel.setEmail(text.toString()) }
            editText?.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.updateEmailErrorStatus()
                    viewModel.updateInputErrors()
                }
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.signUpPasswordField).apply {
            editText?.doOnTextChanged { text, _, _, _ -> viewModel.setPassword(text.toString()) }
            editText?.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.updatePasswordErrorStatus()
                    // Leaving the password field also refreshes the repeat-password status,
                    // because a new password can break a match. This call passes false, unlike the
                    // repeat field's own focus listener.
                    viewModel.updateRepeatPasswordErrorStatus(false)
                    viewModel.updateInputErrors()
                }
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.signUpRepeatPasswordField).apply {
            editText?.doOnTextChanged { text, _, _, _ -> viewModel.setRepeatPassword(text.toString()) }
            editText?.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    viewModel.updateRepeatPasswordErrorStatus()
                    viewModel.updateInputErrors()
                }
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs after validation.
            editText?.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.updateRepeatPasswordErrorStatus()
                    viewModel.updateInputErrors()
                    // This may do nothing, because navigateToTerms returns early while the
                    // continue button is disabled.
                    navigateToTerms()
                }
                false
            }
        }
    }

    /**
     * A mismatch error marks both password fields. For the list [NonMatchingPasswordsInputError],
     * the email field is cleared and both password layouts are flagged.
     */
    override fun updateFieldErrorState(fieldErrors: List<InputError>) {
        requireView().findViewById<TextInputLayout>(R.id.signUpEmailField)
            .setBlankError(fieldErrors.any { it is EmailInputError })
        requireView().findViewById<TextInputLayout>(R.id.signUpPasswordField)
            .setBlankError(fieldErrors.any {
                it is PasswordInputError || it is NonMatchingPasswordsInputError
            })
        requireView().findViewById<TextInputLayout>(R.id.signUpRepeatPasswordField)
            .setBlankError(fieldErrors.any {
                it is RepeatPasswordInputError || it is NonMatchingPasswordsInputError
            })
    }

    private fun attachLiveDataObservers() {
        // NONE hides both the strength label and its value. Any other strength shows them, taking
        // the colour and text from that strength's resources.
        viewModel.passwordStrength.observe(viewLifecycleOwner, Observer { strength ->
            if (strength == PasswordStrength.NONE) {
                setPasswordStrengthVisibility(View.GONE)
            } else {
                setPasswordStrengthVisibility(View.VISIBLE)
                requireView().findViewById<TextView>(R.id.signUpPasswordStrengthTv).also { tv ->
                    tv.setTextColor(ContextCompat.getColor(requireContext(), strength.colorRes))
                    tv.text = getString(strength.stringRes)
                }
            }
        })
        // Each true value goes through navigateToTerms, so the enabled and error checks there
        // still apply.
        viewModel.shouldNavigate.observe(
            viewLifecycleOwner,
            Observer { shouldNavigate ->
                if (shouldNavigate) navigateToTerms()
            }
        )
    }

    private fun setPasswordStrengthVisibility(visibility: Int) {
        requireView().findViewById<TextView>(R.id.signUpPasswordStrengthLabel).visibility = visibility
        requireView().findViewById<TextView>(R.id.signUpPasswordStrengthTv).visibility = visibility
    }

    private fun setOnClickListeners() {
        requireView().findViewById<Button>(R.id.signUpContinueBtn).setOnClickListener { navigateToTerms() }
        // Only the sign-in part of the label is clickable, and it leads to the login screen.
        requireView().findViewById<TextView>(R.id.signUpHaveAccountTv).setClickableSpanRight(
            getString(R.string.authentication_have_account_label),
            ClickableSpanLabel(getString(R.string.authentication_sign_in_label)) {
                findNavController().navigate(R.id.action_signUp_to_login)
            }
        )
    }

    /**
     * The continue button's enabled state acts as the gate, so every entry point is blocked while
     * loading or while the input is invalid.
     */
    internal fun navigateToTerms() {
        if (!requireView().findViewById<Button>(R.id.signUpContinueBtn).isEnabled) return

        // If input errors remain, this calls checkEmailAvailability(true) instead of navigating.
        // Otherwise the view model's request goes to the terms screen under the key signUpRequest.
        if (viewModel.hasInputErrors) {
            viewModel.checkEmailAvailability(true)
        } else {
            findNavController().navigate(
                R.id.action_signUp_to_termsAndConditions,
                bundleOf("signUpRequest" to viewModel.request)
            )
        }
    }
}
