/*
 * Holds the state that BaseFragment observes: a list of input errors, the first message derived
 * from it, one-off error dialog events, and loading and valid-input flags that both start as
 * false. Subclasses change this state only through the protected setters, which assign LiveData
 * values directly and so must run on the main thread.
 */
package com.renreria.nimbus.authentication.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.utils.SingleLiveEvent

abstract class BaseViewModel : ViewModel() {
    private val _inputErrors = MutableLiveData<List<InputError>>()

    private val _errorEvent = SingleLiveEvent<Pair<Int, Int>>()

    private val _hasValidInput = MutableLiveData(false)

    private val _isLoading = MutableLiveData(false)

    val inputErrors: LiveData<List<InputError>>
        get() = _inputErrors

    /**
     * Example: [FirstNameInputError, NonMatchingPasswordsInputError] gives the second error's
     * message. An empty list, or one with only zero messages, gives 0.
     */
    val errorMessageRes: LiveData<Int> = Transformations.map(inputErrors) { errors ->
        errors.firstOrNull { it.messageRes != 0 }?.messageRes ?: 0
    }

    val errorEvent: LiveData<Pair<Int, Int>>
        get() = _errorEvent

    val hasValidInput: LiveData<Boolean>
        get() = _hasValidInput

    open fun isLoading(): LiveData<Boolean> = _isLoading

    protected fun addInputError(inputError: InputError) {
        // Appends to a copy, so observers receive a new list. If there is no list yet it starts
        // one, and duplicates are kept.
        _inputErrors.value = inputErrors.value?.toMutableList()?.apply { add(inputError) } ?: mutableListOf(inputError)
    }

    protected fun setInputErrors(inputErrors: List<InputError>) {
        _inputErrors.value = inputErrors
    }

    protected fun showRequestError(error: AuthenticationError) {
        if (error == AuthenticationError.EstablishingConnection) {
            showRequestError(R.string.authentication_common_no_internet_title, R.string.authentication_common_no_internet_message)
        } else {
            // Every error other than EstablishingConnection shows the sign-up title with the
            // generic message.
            showRequestError(R.string.authentication_sign_up_label, R.string.authentication_error_generic)
        }
    }

    protected fun showRequestError(titleRes: Int, messageRes: Int) {
        _errorEvent.value = Pair(titleRes, messageRes)
    }

    protected fun setLoading(isLoading: Boolean) {
        _isLoading.value = isLoading
    }

    protected fun setValidInput(hasValidInput: Boolean) {
        _hasValidInput.value = hasValidInput
    }
}
