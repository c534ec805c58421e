/*
 * Binds a screen to its BaseViewModel subclass. The view model is fetched in onCreate, and once
 * the view exists its LiveData streams drive an error dialog, the enabled state of the views, a
 * shared error label and the display of per-field errors. Observers use viewLifecycleOwner, so
 * they are dropped with the view and registered again when it is recreated.
 */
package com.renreria.nimbus.authentication.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renreria.nimbus.authentication.ui.utils.showErrorDialog

abstract class BaseFragment<VM : BaseViewModel> : Fragment() {

    lateinit var viewModel: VM
        protected set

    abstract val viewModelClass: Class<VM>

    abstract fun updateFieldErrorState(fieldErrors: List<InputError>)

    open val errorTextView: TextView? = null

    protected open fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(viewModelClass)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.errorEvent.observe(viewLifecycleOwner, {  (titleId, messageId) ->
            showErrorDialog(titleId, messageId)
        })

        // Each of these two observers reads the other's current value, treating null as false, so
        // setViewsEnabled always receives both flags.
        viewModel.isLoading().observe(viewLifecycleOwner, { loading ->
            setViewsEnabled(loading, viewModel.hasValidInput.value ?: false)
        })

        viewModel.hasValidInput.observe(viewLifecycleOwner, { hasValidInput ->
            setViewsEnabled(viewModel.isLoading().value ?: false, hasValidInput)
        })

        viewModel.errorMessageRes.observe(viewLifecycleOwner, { errorRes ->
            when (errorRes) {
                // 0 means there is no error message, so the label is hidden. A subclass without an
                // errorTextView shows nothing in either case.
                0 -> {
                    errorTextView?.visibility = View.GONE
                }
                else -> {
                    errorTextView?.visibility = View.VISIBLE
                    errorTextView?.text = getString(errorRes)
                }
            }
        })
        viewModel.inputErrors.observe(viewLifecycleOwner, {
            updateFieldErrorState(it)
        })
    }
}
