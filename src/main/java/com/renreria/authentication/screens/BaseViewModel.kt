/*
 * Holds the UI state shared by the authentication screens as LiveData, with mutable backing fields
 * written only through protected methods. Subclasses report field errors, one-shot error dialogs
 * as title and message resource IDs, input validity and loading state, and BaseFragment observes
 * all of them. Every setter assigns value, so these methods must be called on the main thread.
 */
package com.renreria.authentication.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.renreria.authentication.R
import com.renreria.authentication.UserManager
import com.renreria.nimbus.core.utils.SingleLiveEvent

abstract class BaseViewModel : ViewModel() {

    private val _inputErrors = MutableLiveData<List<InputError>>()
    val inputErrors: LiveData<List<InputError>> get() = _inputErrors

    /**
     * Picks the first error that carries a message resource, or 0 if none does; e.g.
     * [FirstNameInputError, InvalidCredentialsError] maps to the invalid-credentials message.
     */
    val errorMessageRes: LiveData<Int> = Transformations.map(inputErrors) { inputErrors ->
        inputErrors.find { it.messageRes != 0 }?.let { error ->
            return@map error.messageRes
        } ?: 0
    }

    protected fun addInputError(inputError: InputError) {
        // Copies the current list before appending, so the list already handed to observers is
        // never mutated.
        val value = inputErrors.value?.toMutableList() ?: mutableListOf()
        value.add(inputError)
        _inputErrors.value = value
    }

    protected fun setInputErrors(inputErrors: List<InputError>) {
        _inputErrors.value = inputErrors
    }

    private val _errorEvent = SingleLiveEvent<Pair<Int, Int>>()
    val errorEvent: LiveData<Pair<Int, Int>> get() = _errorEvent

    private val _hasValidInput = MutableLiveData(false)
    val hasValidInput: LiveData<Boolean> get() = _hasValidInput

    private val _isLoading = MutableLiveData(false)
    open val isLoading: LiveData<Boolean> get() = _isLoading

    protected fun showRequestError(error: UserManager.Error) {
        // Connection failures get the no-internet dialog; every other error falls back to a
        // generic message.
        if(error == UserManager.Error.ESTABLISHING_CONNECTION) {
            showRequestError(R.string.authentication_common_no_internet_title,
                R.string.authentication_common_no_internet_message)
        } else {
            showRequestError(R.string.authentication_sign_up_label,
                R.string.authentication_error_generic)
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
