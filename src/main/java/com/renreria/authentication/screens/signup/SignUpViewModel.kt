/*
 * Holds the sign-up form state. Each setter stores its value, recomputes the combined validity
 * flag through invalidateInput, and refreshes per-field errors that updateInputErrors publishes as
 * one list. The request is replaced by a copy on every edit. Email availability is checked
 * remotely only for a well-formed address whose status is UNCHECKED, and editing the email resets
 * that status so a new check is needed. The loading flag is derived from the same status, and a
 * finished check can fire a one-shot navigation event.
 */
package com.renreria.authentication.screens.signup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.renreria.authentication.R
import com.renreria.authentication.UserManager
import com.renreria.authentication.listeners.EmailAvailabilityListener
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.authentication.screens.BaseViewModel
import com.renreria.authentication.screens.EmailInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.NonMatchingPasswordsInputError
import com.renreria.authentication.screens.PasswordInputError
import com.renreria.authentication.screens.RepeatPasswordInputError
import com.renreria.nimbus.authentication.ui.utils.InputValidator
import com.renreria.nimbus.authentication.ui.utils.PasswordStrength
import com.renreria.nimbus.core.utils.SingleLiveEvent

class SignUpViewModel : BaseViewModel() {

    private val emailValidator: InputValidator = InputValidator.createEmailValidator()

    /**
     * Replaced with a copy on each edit rather than changed in place, and readable from outside so
     * the collected values can be passed on.
     */
    var request: SignUpRequest = SignUpRequest()
        private set

    /**
     * Kept out of the request because it is only used for the match check against
     * request.password.
     */
    private var repeatedPassword: String = ""

    private val _passwordStrength = MutableLiveData<PasswordStrength>()
    private val emailStatus = MutableLiveData<EmailStatus>()
    private val _shouldNavigate = SingleLiveEvent<Boolean>()

    /**
     * Each field error is null while that field is fine, and updateInputErrors drops the nulls.
     */
    private var emailInputError: InputError? = null
    private var passwordInputError: InputError? = null
    private var repeatPasswordInputError: InputError? = null


    val passwordStrength: LiveData<PasswordStrength> = _passwordStrength
    override val isLoading: LiveData<Boolean> = Transformations.map(emailStatus) { it == EmailStatus.LOADING }
    /**
     * True unless the base validity flag is exactly true and the email was confirmed AVAILABLE, so
     * a null flag counts as having errors.
     */
    val hasInputErrors: Boolean get() = hasValidInput.value != true || emailStatus.value != EmailStatus.AVAILABLE
    val shouldNavigate: LiveData<Boolean> = _shouldNavigate

    private val isEmailValid: Boolean
        get() = emailValidator.isValid(request.email)

    private val isPasswordValid: Boolean
        get() = passwordStrength.value == PasswordStrength.STRONG

    private val arePasswordsMatching: Boolean
        get() = repeatedPassword == request.password

    /**
     * Resetting to UNCHECKED first lets checkEmailAvailability run again for the new address. An
     * invalid address only updates the stored error. A valid one publishes the errors at once,
     * which clears any earlier email message.
     */
    fun setEmail(email: String) {
        emailStatus.value = EmailStatus.UNCHECKED
        this.request = request.copy(email = email)
        invalidateInput()
        updateEmailErrorStatus()
        if (isEmailValid) updateInputErrors()
    }

    fun setPassword(password: String) {
        request = request.copy(password = password)
        val strength = PasswordStrength.checkStrength(password)
        _passwordStrength.value = strength
        invalidateInput()
        // This only refreshes errors to clear them. A weak password leaves a shown error as it is,
        // but once the password is STRONG the error is recomputed to null and republished.
        if (isPasswordValid && passwordInputError != null) {
            updatePasswordErrorStatus()
            updateInputErrors()
        }
        if (arePasswordsMatching && repeatPasswordInputError != null) {
            // Passing false keeps an empty repeat field from gaining its empty-field error while
            // the first password is being typed.
            updateRepeatPasswordErrorStatus(false)
            updateInputErrors()
        }
    }

    fun setRepeatPassword(password: String) {
        repeatedPassword = password
        invalidateInput()
        updateRepeatPasswordErrorStatus()
        if (arePasswordsMatching) updateInputErrors()
    }

    fun updateInputErrors() {
        setInputErrors(listOfNotNull(emailInputError, passwordInputError, repeatPasswordInputError))
    }

    fun updateEmailErrorStatus() {
        emailInputError = when {
            request.email.isEmpty() -> EmailInputError()
            !isEmailValid -> EmailInputError(R.string.authentication_invalid_email_error_message)
            else -> null
        }
    }

    fun updatePasswordErrorStatus() {
        passwordInputError = when {
            request.password.isEmpty() -> PasswordInputError()
            !isPasswordValid -> PasswordInputError(R.string.authentication_weak_password_error_message)
            else -> null
        }
    }

    fun updateRepeatPasswordErrorStatus(withEmptyError: Boolean = true) {
        repeatPasswordInputError = when {
            // With withEmptyError false, the return skips the assignment, so the previous error
            // stays in place.
            repeatedPassword.isEmpty() -> if (withEmptyError) RepeatPasswordInputError() else return
            !arePasswordsMatching -> NonMatchingPasswordsInputError()
            else -> null
        }
    }

    /**
     * The guard skips the call while a check is loading or a result is already known, so each
     * edited address gets at most one request.
     */
    fun checkEmailAvailability(withNavigation: Boolean = false) {
        if (isEmailValid && emailStatus.value == EmailStatus.UNCHECKED) {
            emailStatus.value = EmailStatus.LOADING
            val checkedEmail = request.email
            UserManager.checkEmailAvailability(checkedEmail, object : EmailAvailabilityListener {
                override fun onSuccess(isAvailable: Boolean) {
                    // A reply for an address that has since been edited is ignored.
                    if (request.email != checkedEmail) return
                    emailStatus.value = if (isAvailable) {
                        EmailStatus.AVAILABLE
                    } else {
                        emailInputError = EmailInputError(R.string.authentication_email_taken_message)
                        updateInputErrors()
                        EmailStatus.UNAVAILABLE
                    }
                    // For example, with withNavigation true and the email taken, hasInputErrors is
                    // true, so the event carries false.
                    _shouldNavigate.value = withNavigation && !hasInputErrors
                }

                override fun onError(error: UserManager.Error) {
                    if (request.email != checkedEmail) return
                    // Going back to UNCHECKED lets a later call retry. The request error is shown
                    // only for a check that was meant to navigate.
                    emailStatus.value = EmailStatus.UNCHECKED
                    if (withNavigation) showRequestError(error)
                }

            })
        }
    }

    private fun invalidateInput() {
        // Availability is not part of this flag. It is added separately by hasInputErrors.
        setValidInput(isEmailValid && isPasswordValid && arePasswordsMatching)
    }

    private enum class EmailStatus {
        UNCHECKED,
        AVAILABLE,
        UNAVAILABLE,
        LOADING
    }

}
