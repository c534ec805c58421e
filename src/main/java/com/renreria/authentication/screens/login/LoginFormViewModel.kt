/*
 * Holds the login request as the user types it, plus the validation state shown by the form. Each
 * setter swaps in a copy of the request with the new value. It then recomputes overall validity
 * and stores that field's error, publishing the error list only if the field is now valid. login
 * marks loading, sends the request through UserManager, and then either sets isLoggedIn to true or
 * turns the failure into a field or request error.
 */
package com.renreria.authentication.screens.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.authentication.R
import com.renreria.authentication.UserManager
import com.renreria.authentication.listeners.LoginListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.requests.LoginRequest
import com.renreria.authentication.screens.BaseViewModel
import com.renreria.authentication.screens.EmailInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.InvalidCredentialsError
import com.renreria.authentication.screens.PasswordInputError
import com.renreria.nimbus.authentication.ui.utils.InputValidator

class LoginFormViewModel : BaseViewModel() {
    private val emailValidator =
        InputValidator.createEmailValidator()
    private val emptyValidator = InputValidator.createEmptyValidator()
    /**
     * Replaced with a copy on every edit instead of being changed in place.
     */
    private var request = LoginRequest()
    /**
     * These pending errors are kept apart from the published list. Only updateInputErrors copies
     * them into it.
     */
    private var emailInputError: InputError? = null
    private var passwordInputError: InputError? = null

    private val _isLoggedIn = MutableLiveData<Boolean>()

    private fun isEmailValid() = emailValidator.isValid(request.email)

    private fun isPasswordValid() = emptyValidator.isValid(request.password)

    fun isLoggedIn(): LiveData<Boolean> = _isLoggedIn

    /**
     * While the text fails validation, the error is stored but not published. Once the validator
     * accepts it, the error becomes null and republishing clears it from the form.
     */
    fun setEmail(email: String) {
        request = request.copy(email = email)
        invalidateInput()
        updateEmailErrorStatus()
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
        // listOfNotNull drops the null entries, so two valid fields publish an empty list.
        setInputErrors(listOfNotNull(emailInputError, passwordInputError))
    }

    fun invalidateInput() {
        // Input counts as valid only when both the email and the password checks pass.
        setValidInput(isEmailValid() && isPasswordValid())
    }

    fun updateEmailErrorStatus() {
        emailInputError = when {
            // An empty email gets an EmailInputError built without a message argument. Non-empty
            // text that fails validation gets the invalid-email message.
            request.email.isEmpty() -> {
                EmailInputError()
            }
            !isEmailValid() -> {
                EmailInputError(R.string.authentication_invalid_email_error_message)
            }
            !isEmailValid() -> {
                EmailInputError(R.string.authentication_invalid_email_error_message)
            }
            else -> null
        }
    }

    fun updatePasswordErrorStatus() {
        // The password is only checked for being empty.
        passwordInputError = if (request.password.isEmpty()) PasswordInputError() else null
    }

    fun login() {
        // Loading is cleared in both callbacks. On success, isLoggedIn is set before loading goes
        // false.
        setLoading(true)
        UserManager.requestLogin(request, object : LoginListener {
            override fun onSuccess(token: String) {
                _isLoggedIn.value = true
                setLoading(false)
            }

            override fun onError(error: UserManager.Error, errorResponse: AuthErrorResponse?) {
                handleErrors(error, errorResponse)
                setLoading(false)
            }
        })
    }

    private fun handleErrors(error: UserManager.Error, errorResponse: AuthErrorResponse?) {
        // The safe call sends a null response to the else branch. Only status 401 becomes a
        // credentials error, which marks both fields.
        if (errorResponse?.status == 401) {
            addInputError(InvalidCredentialsError())
        } else {
            showRequestError(error)
        }
    }
}
