/*
 * Base for screens that bind a BaseViewModel subclass to their view. The view model is obtained in
 * onCreate from viewModelClass, and onViewCreated subscribes to its LiveData for the view's
 * lifetime. Error events open a dialog, loading and validity changes are combined into
 * setViewsEnabled, and input errors drive the optional error text and the subclass's field states.
 */
package com.renreria.authentication.screens

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renreria.nimbus.authentication.ui.utils.showErrorDialog

abstract class BaseFragment<VM: BaseViewModel> : Fragment() {

    lateinit var viewModel: VM
        protected set

    protected open fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {}

    abstract fun updateFieldErrorState(fieldErrors: List<InputError>)

    open val errorTextView: TextView? = null

    abstract val viewModelClass: Class<VM>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the instance survives configuration changes; this must run
        // before onViewCreated, which reads viewModel.
        viewModel = ViewModelProvider(this).get(viewModelClass)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.errorEvent.observe(viewLifecycleOwner, { (titleMessage, errorMessage) ->
            showErrorDialog(titleMessage, errorMessage)
        })

        viewModel.isLoading.observe(viewLifecycleOwner, {
            // Each of these two observers reads the other flag's current value, so setViewsEnabled
            // gets both; a null value counts as false.
            val hasValidInput = viewModel.hasValidInput.value ?: false
            setViewsEnabled(it, hasValidInput)
        })

        viewModel.hasValidInput.observe(viewLifecycleOwner, {
            val isLoading = viewModel.isLoading.value ?: false
            setViewsEnabled(isLoading, it)
        })

        viewModel.errorMessageRes.observe(viewLifecycleOwner, { errorRes ->
            if(errorRes != 0) {
                errorTextView?.visibility = View.VISIBLE
                errorTextView?.text = getString(errorRes)
            } else {
                errorTextView?.visibility = View.GONE
            }
        })

        viewModel.inputErrors.observe(viewLifecycleOwner, {
            updateFieldErrorState(it)
        })
    }
}
