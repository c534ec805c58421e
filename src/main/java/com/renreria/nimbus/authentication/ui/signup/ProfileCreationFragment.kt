/*
 * Collects a first name, last name and country for the sign-up request passed in the arguments,
 * and sends each edit to ProfileCreationViewModel. Text watchers push every keystroke into the
 * view model. Focus loss and the keyboard's done action start validation, and the resulting errors
 * come back through updateFieldErrorState. For the country, requestCountries leads to
 * allCountriesEvent, which opens a picker dialog that calls back onCountrySelected. onCreate must
 * set viewModel before onViewCreated attaches observers and listeners, and a true isRegistered
 * finishes the hosting activity with a fixed result code.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.renreria.nimbus.authentication.databinding.RenreriaIdFragmentProfileCreationBinding
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.BaseFragment
import com.renreria.nimbus.authentication.ui.FirstNameInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.LastNameInputError
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country
import com.renreria.nimbus.authentication.ui.utils.addMandatoryAsterisk
import com.renreria.nimbus.authentication.ui.utils.setBlankError

class ProfileCreationFragment : BaseFragment<ProfileCreationViewModel>(),
    CountryPickerDialogFragment.OnCountrySelectedListener {

    private lateinit var binding: RenreriaIdFragmentProfileCreationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so it is kept across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(ProfileCreationViewModel::class.java)

        // Arguments are kept when the fragment is recreated, so this assignment runs again each
        // time. Without a "signUpRequest" parcelable, the view model keeps whatever request it
        // already has.
        arguments?.getParcelable<SignUpRequest>("signUpRequest")?.let {
            viewModel.request = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without the container, and the root is returned for the fragment manager to
        // attach.
        binding = RenreriaIdFragmentProfileCreationBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachObservers()
        initListeners()
    }

    override fun updateFieldErrorState(fieldErrors: List<InputError>) = with(binding) {
        // A field shows its blank error only while the list holds an error of the matching type,
        // so an empty list clears both fields.
        signUpFirstNameField.setBlankError(fieldErrors.any { it is FirstNameInputError })
        signUpLastNameField.setBlankError(fieldErrors.any { it is LastNameInputError })
    }

    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)

        with(binding) {
            // A null LiveData value counts as not registered.
            val isRegistered = viewModel.isRegistered.value == true

            // Once registered, every control stays disabled whatever the other flags are.
            // Otherwise, isLoading=false and hasValidInput=true enable the button, while
            // isLoading=true disables it and both text inputs.
            signUpContinueBtn.isEnabled = !isRegistered && !isLoading && hasValidInput
            signUpFirstNameEt.isEnabled = !isRegistered && !isLoading
            signUpLastNameEt.isEnabled = !isRegistered && !isLoading
        }
    }

    private fun initListeners() = with(binding) {
        signUpFirstNameField.addMandatoryAsterisk(requireContext())
        signUpFirstNameField.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.setFirstName(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        // Validation runs on focus loss only while the fragment is at least RESUMED, so focus
        // changes during pause or view teardown do not raise errors.
        signUpFirstNameField.editText?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                viewModel.updateFirstNameErrorStatus()
                viewModel.updateInputErrors()
            }
        }

        signUpLastNameField.addMandatoryAsterisk(requireContext())
        signUpLastNameField.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.setLastName(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        signUpLastNameField.editText?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                viewModel.updateLastNameErrorStatus()
                viewModel.updateInputErrors()
            }
        }
        // The done action validates only the last name.
        signUpLastNameField.editText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.updateLastNameErrorStatus()
                viewModel.updateInputErrors()
            }
            false // don't consume the event, so IME will do its default behaviour
        }

        signUpCountryField.addMandatoryAsterisk(requireContext())
        // The end icon and the text input both ask for countries. The picker appears only when
        // allCountriesEvent delivers the list.
        signUpCountryField.setEndIconOnClickListener { _ ->
            viewModel.requestCountries()
        }
        signUpCountryEt.setOnClickListener {
            viewModel.requestCountries()
        }

        signUpContinueBtn.setOnClickListener {
            viewModel.createProfile()
        }
    }

    private fun attachObservers() {
        // Observing with viewLifecycleOwner ties these observers to the view, so they stop when
        // the view is destroyed.
        viewModel.isRegistered.observe(viewLifecycleOwner) { isRegistered ->
            if (isRegistered) {
                activity?.let { activity ->
                    activity.setResult(65356)
                    activity.finish()
                }
            }
        }
        viewModel.allCountriesEvent.observe(viewLifecycleOwner) { allCountries ->
            showCountryPickerDialog(allCountries)
        }
    }

    private fun showCountryPickerDialog(allCountries: List<Country>) {
        // This fragment is passed as the selection listener, which is how onCountrySelected gets
        // called.
        CountryPickerDialogFragment.newInstance(this, allCountries)
            .show(parentFragmentManager, "CountrySelectDialogFragment")
    }

    override fun onCountrySelected(country: Country) = with(binding) {
        // The name is only shown to the user, while the code is what gets stored in the view
        // model.
        signUpCountryEt.setText(country.name)
        viewModel.setCountryCode(country.code)
    }

    /**
     * Exposes the view model type to BaseFragment.
     */
    override val viewModelClass = ProfileCreationViewModel::class.java
}
