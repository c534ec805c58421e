/*
 * Drives the first sign-up step, which covers the email, the password and the repeated password.
 * Setters update the request or local state, recompute overall validity and update per-field
 * errors, and they mostly republish errors only when a field becomes correct. Email availability
 * is checked remotely through the status held in emailStatus, which also drives the loading state
 * and hasInputErrors, and a reply is dropped if the email has changed since. Navigation is
 * signalled only by a successful availability check that was requested with navigation.
 */
package com.renreria.nimbus.authentication.ui.signup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.ui.BaseViewModel
import com.renreria.nimbus.authentication.ui.EmailInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.NonMatchingPasswordsInputError
import com.renreria.nimbus.authentication.ui.PasswordInputError
import com.renreria.nimbus.authentication.ui.RepeatPasswordInputError
import com.renreria.nimbus.authentication.ui.utils.InputValidator
import com.renreria.nimbus.authentication.ui.utils.PasswordStrength
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.utils.SingleLiveEvent

internal class SignUpViewModel : BaseViewModel() {
    /**
     * Represents the email address availability status
     */
    private enum class EmailStatus {
        /**
         * UNCHECKED means there is no usable result for the current email, LOADING means a check
         * is in flight, and AVAILABLE and UNAVAILABLE hold the answer for the email still in the
         * request.
         */
        UNCHECKED,
        AVAILABLE,
        UNAVAILABLE,
        LOADING
    }

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                             CREATE ACCOUNT                                                ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    private val emailValidator = InputValidator.createEmailValidator()
    /**
     * Starts from SignUpRequest() defaults and is replaced only from inside, through copy.
     */
    var request: SignUpRequest = SignUpRequest()
        private set

    /**
     * Holds the current password strength.
     */
    private val _passwordStrength = MutableLiveData<PasswordStrength>()
    /**
     * Has no value until the first setPassword, so isPasswordValid is false before any password is
     * entered.
     */
    val passwordStrength: LiveData<PasswordStrength>
        get() = _passwordStrength

    /**
     * Kept outside the request and read only by arePasswordsMatching. Because it starts empty, an
     * untouched repeat field matches an empty password.
     */
    private var repeatedPassword: String = ""

    /**
     * Holds the current email status. Reset whenever the email changes and updated by [checkEmailAvailability].
     */
    private val emailStatus = MutableLiveData<EmailStatus>()

    // It's true when the checkEmailAvailability request is ongoing
    private val loading: LiveData<Boolean> = Transformations.map(emailStatus) { it == EmailStatus.LOADING }

    // Notifies the UI when the user should navigate to the next step
    private val _shouldNavigate = SingleLiveEvent<Boolean>()
    /**
     * Posted only after a successful availability check: true when navigation was requested and
     * hasInputErrors is false, otherwise false.
     */
    val shouldNavigate: LiveData<Boolean>
        get() = _shouldNavigate

    /**
     * Stored per-field errors, where null means the field passes. They reach observers only
     * through updateInputErrors.
     */
    private var emailInputError: InputError? = null
    private var passwordInputError: InputError? = null
    private var repeatPasswordInputError: InputError? = null
    /*******************************************************************************************************************/

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                               VALIDATION                                                  ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    /**
     * Checks if email String is valid.
     *
     * @return True if the email String is valid, false otherwise.
     */
    private val isEmailValid: Boolean
        get() = emailValidator.isValid(request.email)

    /**
     * Checks if the password String is valid.
     * A password String is valid if its strength is [PasswordStrength.STRONG]
     *
     * @return True if the current password is strong, returns false otherwise.
     */
    private val isPasswordValid: Boolean
        get() = passwordStrength.value == PasswordStrength.STRONG
    /*******************************************************************************************************************/

    /**
     * Checks if current password String and repeated password String are same.
     *
     * @return True if current password String and repeated password String are the same, false otherwise.
     */
    private val arePasswordsMatching: Boolean
        get() = repeatedPassword == request.password

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                              ACTIONS                                                      ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    fun setEmail(email: String) {
        // Resetting to UNCHECKED first means an earlier AVAILABLE or UNAVAILABLE result never
        // counts for the new address, and it lets checkEmailAvailability run again, even when the
        // same address is set again.
        emailStatus.value = EmailStatus.UNCHECKED
        request = request.copy(email = email)
        invalidateInput()
        updateEmailErrorStatus()

        if (isEmailValid) {
            updateInputErrors()
        }
    }

    fun setPassword(password: String) {
        request = request.copy(password = password)
        // Strength must be set before invalidateInput, because isPasswordValid reads this LiveData
        // value and not the password.
        _passwordStrength.value = PasswordStrength.checkStrength(password)
        invalidateInput()

        // Errors are only cleared here, never raised. The password error is recomputed only when
        // one is stored and the password is now STRONG, so the result is null, e.g. an earlier
        // weak-password error disappears once the password turns STRONG.
        if (isPasswordValid && passwordInputError != null) {
            updatePasswordErrorStatus()
            updateInputErrors()
        }

        // A new password can match a repeat that was already typed. Passing false keeps an empty
        // repeat field from gaining an error here.
        if (arePasswordsMatching && repeatPasswordInputError != null) {
            updateRepeatPasswordErrorStatus(false)
            updateInputErrors()
        }
    }

    fun setRepeatPassword(password: String) {
        repeatedPassword = password
        invalidateInput()
        // Unlike setPassword, this recomputes the repeat error on every change, including the
        // empty-field error, but publishes it only once both fields match.
        updateRepeatPasswordErrorStatus()

        if (arePasswordsMatching) {
            updateInputErrors()
        }
    }
    /*******************************************************************************************************************/

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                        ERROR HANDLING                                                     ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    /**
     * Decides whether the input is valid by checking the email, the password and the repeated password.
     */
    private fun invalidateInput() {
        // Remote availability is not part of this check; hasInputErrors combines the two.
        val validInput = isEmailValid && isPasswordValid && arePasswordsMatching
        setValidInput(validInput)
    }

    /**
     * Creates a list of active [InputError]s and updates the field.
     */
    fun updateInputErrors() {
        setInputErrors(listOfNotNull(emailInputError, passwordInputError, repeatPasswordInputError))
    }

    /**
     * Checks the [EmailInputError] activation criteria and updates the field.
     */
    fun updateEmailErrorStatus() {
        // An empty address gets EmailInputError's default message, and a non-empty malformed one
        // gets the invalid-email message.
        emailInputError = when {
            request.email.isEmpty() -> {
                EmailInputError()
            }
            !isEmailValid -> {
                EmailInputError(R.string.authentication_invalid_email_error_message)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Checks the [PasswordInputError] activation criteria and updates the field.
     */
    fun updatePasswordErrorStatus() {
        // An empty password gets the default error, and any non-STRONG password gets the
        // weak-password message.
        passwordInputError = when {
            request.password.isEmpty() -> {
                PasswordInputError()
            }
            !isPasswordValid -> {
                PasswordInputError(R.string.authentication_weak_password_error_message)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Checks the [RepeatPasswordInputError] activation criteria and updates the field.
     */
    fun updateRepeatPasswordErrorStatus(withEmptyError: Boolean = true) {
        repeatPasswordInputError = when {
            repeatedPassword.isEmpty() -> {
                // The return leaves the function without assigning, so when the field is empty and
                // withEmptyError is false, any stored repeat error is kept as it was.
                if (withEmptyError) RepeatPasswordInputError() else return
            }
            !arePasswordsMatching -> {
                NonMatchingPasswordsInputError()
            }
            else -> {
                null
            }
        }
    }

    /**
     * Checks the email availability with a remote request
     *
     * @param withNavigation when true [shouldNavigate] is notified if there are no input errors left
     */
    fun checkEmailAvailability(withNavigation: Boolean = false) {
        // Runs only for a well-formed email whose status is UNCHECKED. While LOADING, after a
        // result, or before the first setEmail (when the status has no value), the call does
        // nothing and shouldNavigate is not posted.
        if (isEmailValid && emailStatus.value == EmailStatus.UNCHECKED) {
            emailStatus.value = EmailStatus.LOADING
            // The address is captured so both callbacks can tell whether the request still holds
            // it. If setEmail switches to another address in between, they return early.
            val checkedEmail = request.email
            NimbusAuthenticator.checkEmailAvailability(checkedEmail, object : AuthenticationListener<Boolean> {
                override fun onSuccess(result: Boolean) {
                    if (checkedEmail != request.email) return
                    emailStatus.value = if (result) {
                        EmailStatus.AVAILABLE
                    } else {
                        // A taken address replaces any stored email error and is published at
                        // once. The next setEmail recomputes this error from the format alone.
                        emailInputError = EmailInputError(R.string.authentication_email_taken_message)
                        updateInputErrors()
                        EmailStatus.UNAVAILABLE
                    }
                    // Set after emailStatus so hasInputErrors sees the new status. An unavailable
                    // email always yields false here, because hasInputErrors requires AVAILABLE.
                    _shouldNavigate.value = withNavigation && !hasInputErrors
                }

                override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                    if (checkedEmail != request.email) return
                    // Going back to UNCHECKED allows a later call to retry. The failure is shown
                    // only when navigation was requested, so background checks fail silently.
                    emailStatus.value = EmailStatus.UNCHECKED

                    if (withNavigation)
                        showRequestError(error)
                }
            })
        }
    }

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                            ACCESSORS                                                      ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    val hasInputErrors: Boolean
        get() = hasValidInput.value != true || emailStatus.value != EmailStatus.AVAILABLE

    /**
     * Loading here reflects only the email availability check, through the LOADING mapping of
     * emailStatus.
     */
    override fun isLoading(): LiveData<Boolean> {
        return loading
    }
    /*******************************************************************************************************************/
}
