/*
 * Hosts the sign-up form with email, password and repeated-password fields, wiring each field to
 * helper classes that push text into the view model and re-validate on focus loss. The view
 * model's LiveData drives the password strength display and requests navigation to the terms
 * screen, while the overridden base hooks setViewsEnabled and updateFieldErrorState reflect
 * loading and error state. Every route to the terms screen, whether the continue button, the
 * keyboard's done action or the navigation LiveData, goes through navigateToTerms, which rechecks
 * the button state and the view model's errors.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.databinding.RenreriaIdFragmentSignUpBinding
import com.renreria.nimbus.authentication.ui.BaseFragment
import com.renreria.nimbus.authentication.ui.EmailInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.NonMatchingPasswordsInputError
import com.renreria.nimbus.authentication.ui.PasswordInputError
import com.renreria.nimbus.authentication.ui.RepeatPasswordInputError
import com.renreria.nimbus.authentication.ui.utils.ClickableSpanLabel
import com.renreria.nimbus.authentication.ui.utils.PasswordStrength
import com.renreria.nimbus.authentication.ui.utils.addMandatoryAsterisk
import com.renreria.nimbus.authentication.ui.utils.setBlankError
import com.renreria.nimbus.authentication.ui.utils.setClickableSpanRight

internal class SignUpFragment : BaseFragment<SignUpViewModel>() {

    /**
     * Set in onCreateView; reading it earlier throws because it is lateinit.
     */
    private lateinit var binding: RenreriaIdFragmentSignUpBinding

    override val viewModelClass: Class<SignUpViewModel>
        get() = SignUpViewModel::class.java

    override val errorTextView: TextView
        get() = binding.signUpErrorTv

    // Lets the field listeners reach the protected view model
    internal val signUpViewModel: SignUpViewModel
        get() = viewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        binding = RenreriaIdFragmentSignUpBinding.inflate(inflater)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initEditTexts()
        attachLiveDataObservers()
        setOnClickListeners()

        val passwordStrengthLabel = getString(R.string.authentication_password_strength_info_label)
        // Fills the placeholder in the strength hint string with 9.
        binding.signUpPasswordStrengthHint.text = String.format(passwordStrengthLabel, 9)
    }

    /**
     * Inputs lock once navigation is requested or while loading, and the continue button also
     * needs valid input. For example, isLoading false, hasValidInput true and shouldNavigate false
     * or unset leave all four views enabled, while shouldNavigate true disables them all.
     */
    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)

        // A null value counts as false.
        val shouldNavigate = viewModel.shouldNavigate.value == true

        binding.signUpContinueBtn.isEnabled = !shouldNavigate && !isLoading && hasValidInput
        binding.signUpEmailEt.isEnabled = !shouldNavigate && !isLoading
        binding.signUpPasswordEt.isEnabled = !shouldNavigate && !isLoading
        binding.signUpRepeatPasswordEt.isEnabled = !shouldNavigate && !isLoading
    }

    private fun initEditTexts() = binding.run {
        with(signUpEmailField) {
            addMandatoryAsterisk(requireContext())
            // Posting defers attaching the text watcher until the layout's queue runs it, so text
            // set before then is not copied into the view model.
            post(EmailTextSetup(this, this@SignUpFragment))
            // Focus listeners are set at once, unlike the posted watchers.
            editText?.onFocusChangeListener = EmailFocusLossListener(this, this@SignUpFragment)
        }
        with(signUpPasswordField) {
            addMandatoryAsterisk(requireContext())
            post(PasswordTextSetup(this, this@SignUpFragment))
            editText?.onFocusChangeListener = PasswordFocusLossListener(this, this@SignUpFragment)
        }
        with(signUpRepeatPasswordField) {
            addMandatoryAsterisk(requireContext())
            post(RepeatPasswordTextSetup(this, this@SignUpFragment))
            editText?.onFocusChangeListener = RepeatPasswordFocusLossListener(this, this@SignUpFragment)
            // Only the repeat field handles the keyboard's done action, which can submit the form.
            editText?.setOnEditorActionListener(
                RepeatPasswordEditorActionListener(this, this@SignUpFragment)
            )
        }
    }

    /**
     * A NonMatchingPasswordsInputError marks both password fields: a list holding only that error
     * flags password and repeat password but passes false for email. An empty list passes false
     * for all three.
     */
    override fun updateFieldErrorState(fieldErrors: List<InputError>) {
        binding.run {
            signUpEmailField.setBlankError(fieldErrors.any { it is EmailInputError })
            signUpPasswordField.setBlankError(fieldErrors.any {
                it is PasswordInputError || it is NonMatchingPasswordsInputError
            })
            signUpRepeatPasswordField.setBlankError(fieldErrors.any {
                (it is RepeatPasswordInputError || it is NonMatchingPasswordsInputError)
            })
        }
    }

    private fun attachLiveDataObservers() {
        viewModel.apply {
            passwordStrength.observe(viewLifecycleOwner, object : Observer<PasswordStrength> {
                override fun onChanged(strength: PasswordStrength) {
                    // NONE hides both the strength label and value; any other strength shows them
                    // with its own color and string resources.
                    if (strength === PasswordStrength.NONE) {
                        setPasswordStrengthVisibility(View.GONE)
                    } else {
                        setPasswordStrengthVisibility(View.VISIBLE)

                        binding.signUpPasswordStrengthTv.run {
                            setTextColor(ContextCompat.getColor(requireContext(), strength.colorRes))
                            text = getString(strength.stringRes)
                        }
                    }
                }

            })

            shouldNavigate.observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(navigate: Boolean) {
                    // Only true triggers navigation; false emissions are ignored.
                    if (navigate) {
                        navigateToTerms()
                    }
                }

            })
        }
    }

    private fun setPasswordStrengthVisibility(visibility: Int) {
        binding.signUpPasswordStrengthLabel.setVisibility(visibility)
        binding.signUpPasswordStrengthTv.setVisibility(visibility)
    }

    private fun setOnClickListeners() {
        binding.apply {
            // The button calls the same guarded method as the keyboard action and the LiveData
            // observer.
            signUpContinueBtn.setOnClickListener { navigateToTerms() }

            // Appends a clickable sign-in label to the have-account text that opens the login
            // screen.
            signUpHaveAccountTv.setClickableSpanRight(getString(R.string.authentication_have_account_label),
                    ClickableSpanLabel(getString(R.string.authentication_sign_in_label)) {
                        findNavController().navigate(R.id.action_signUp_to_login)
                    })
        }
    }

    fun navigateToTerms() {
        // Guards the keyboard action and LiveData callers, which do not check the button
        // themselves.
        if (!binding.signUpContinueBtn.isEnabled) {
            return
        }

        if (viewModel.hasInputErrors) {
            // With errors present, it runs the email availability check, passing true, instead of
            // navigating.
            viewModel.checkEmailAvailability(true)
        } else {
            // The view model's request goes to the terms destination under the key signUpRequest.
            findNavController().navigate(
                    R.id.action_signUp_to_termsAndConditions, bundleOf("signUpRequest" to viewModel.request))
        }
    }
}
