/*
 * Builds the login request from the form's input, checks it and sends it to NimbusAuthenticator.
 * Each setter replaces the request copy, recomputes overall validity and refreshes that field's
 * stored error. It publishes errors only once the field is valid; the fragment publishes the rest
 * on focus loss or Done. Results come back through isLoggedIn or as input or request errors.
 */
package com.renreria.nimbus.authentication.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.ui.BaseViewModel
import com.renreria.nimbus.authentication.ui.EmailInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.InvalidCredentialsError
import com.renreria.nimbus.authentication.ui.PasswordInputError
import com.renreria.nimbus.authentication.ui.utils.InputValidator
import com.renreria.nimbus.authentication.utils.AuthenticationError

class LoginFormViewModel : BaseViewModel() {

    /**
     * Set by the fragment from its arguments; the fragment reads it when enabling the email field.
     */
    var emailFixed = false

    private val emailValidator = InputValidator.createEmailValidator()
    private val emptyValidator = InputValidator.createEmptyValidator()

    /**
     * Replaced through copy on each change; login sends whichever copy is current.
     */
    private var request = LoginRequest()

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean>
        get() = _isLoggedIn

    /**
     * The last computed error for each field, held separately so that it can stay unpublished
     * until focus leaves.
     */
    private var emailInputError: InputError? = null
    private var passwordInputError: InputError? = null


    private fun isEmailValid(): Boolean = emailValidator.isValid(request.email)
    private fun isPasswordValid(): Boolean = emptyValidator.isValid(request.password)

    fun setEmail(email: String) {
        request = request.copy(email = email)
        invalidateInput()
        updateEmailErrorStatus()
        // Publishing only on a valid value clears an error as soon as it is fixed, without showing
        // new errors mid-typing. Example: typing "a" stores an email error but does not show it,
        // and completing a valid address removes it from the published list.
        if (isEmailValid()) {
            updateInputErrors()
        }
    }

    fun setPassword(password: String) {
        request = request.copy(password = password)
        invalidateInput()
        updatePasswordErrorStatus()
        if (isPasswordValid()) {
            updateInputErrors()
        }
    }

    fun updateInputErrors() {
        setInputErrors(listOfNotNull(emailInputError, passwordInputError))
    }

    fun invalidateInput() {
        // Both fields must pass their validators for the input to count as valid.
        setValidInput(isEmailValid() && isPasswordValid())
    }

    fun updateEmailErrorStatus() {
        // An empty email gets an error with no message, and a non-empty invalid email gets the
        // invalid-email message.
        emailInputError = when {
            request.email.isEmpty() -> EmailInputError()
            !isEmailValid() -> EmailInputError(R.string.authentication_invalid_email_error_message)
            !isEmailValid() ->
                EmailInputError(R.string.authentication_invalid_email_error_message)
            else -> null
        }
    }

    fun updatePasswordErrorStatus() {
        passwordInputError = if (request.password.isEmpty()) PasswordInputError() else null
    }

    fun login() {
        setLoading(true)
        NimbusAuthenticator.requestLogin(request, object :
            AuthenticationListener<AuthTokenResponse> {
            override fun onSuccess(result: AuthTokenResponse) {
                // Set before loading is cleared, so setViewsEnabled, which reads isLoggedIn.value,
                // sees the login whenever it runs after loading ends.
                _isLoggedIn.value = true
                setLoading(false)
            }

            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                handleErrors(error, errorResponse)
                setLoading(false)
            }
        })
    }

    private fun handleErrors(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
        // A 401 counts as wrong credentials and is shown on both fields. Any other failure,
        // including one without a response body, goes to the general request error.
        if (errorResponse != null && errorResponse.status == 401) {
            addInputError(InvalidCredentialsError())
        } else {
            showRequestError(error)
        }
    }
}
