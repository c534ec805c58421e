/*
 * Shows the sign-up profile form with first name, last name and country fields, pushing each edit
 * into ProfileCreationViewModel and drawing its state back onto the views. onCreate gets the view
 * model and seeds its request from the "signUpRequest" argument, which has to happen before any
 * text listener fires because the setters copy that request. onViewCreated attaches the observers
 * and then wires the listeners, while field errors and enabled state come in through the
 * BaseFragment overrides. For a country, tapping the field asks the view model for the list, the
 * observed event opens a picker dialog, and the dialog calls back onCountrySelected. A true
 * registration value finishes the host activity.
 */
package com.renreria.authentication.screens.signup

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment
import com.renreria.authentication.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.authentication.screens.BaseFragment
import com.renreria.authentication.screens.FirstNameInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.LastNameInputError
import com.renreria.nimbus.authentication.ui.utils.setBlankError

/**
 * Description: Fragment responsible for the Profile creation screen.
 */
internal class ProfileCreationFragment :
    BaseFragment<ProfileCreationViewModel>(), CountryPickerDialogFragment.OnCountrySelectedListener {

    override val viewModelClass = ProfileCreationViewModel::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so the same instance survives recreation
        // along with its cached countries.
        viewModel = ViewModelProvider(this).get(ProfileCreationViewModel::class.java)
        // This runs on every fragment creation, recreation included, and only when the argument is
        // present.
        arguments?.getParcelable<SignUpRequest>("signUpRequest")?.also {
            viewModel.request = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.renreria_id_fragment_profile_creation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        attachObservers()
        initListeners()
    }

    /**
     * Each layout shows its blank error only if the list holds an error of its type, so a list of
     * just [LastNameInputError] clears the first name marker and flags the last name.
     */
    override fun updateFieldErrorState(fieldErrors: List<InputError>) {
        requireView().findViewById<TextInputLayout>(R.id.signUpFirstNameField)
            .setBlankError(fieldErrors.any { it is FirstNameInputError })
        requireView().findViewById<TextInputLayout>(R.id.signUpLastNameField)
            .setBlankError(fieldErrors.any { it is LastNameInputError })
    }

    /**
     * Continue needs both conditions: not loading and valid input. The name fields ignore validity
     * and are disabled only while loading.
     */
    override fun setViewsEnabled(isLoading: Boolean, hasValidInput: Boolean) {
        super.setViewsEnabled(isLoading, hasValidInput)
        requireView().findViewById<Button>(R.id.signUpContinueBtn).isEnabled =
            !isLoading && hasValidInput
        requireView().findViewById<TextInputEditText>(R.id.signUpFirstNameEt).isEnabled = !isLoading
        requireView().findViewById<TextInputEditText>(R.id.signUpLastNameEt).isEnabled = !isLoading
    }

    private fun initListeners() {
        requireView().findViewById<TextInputLayout>(R.id.signUpFirstNameField).apply {
            editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                // Every keystroke sends the whole current text. The view model revalidates it but
                // publishes errors only when this name is valid.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.setFirstName(s.toString())
                }
            })

            // When focus leaves the field, errors are recomputed and published whether or not the
            // name is valid. This is how an invalid name finally gets its marker.
            editText?.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    viewModel.updateFirstNameErrorStatus()
                    viewModel.updateInputErrors()
                }
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.signUpLastNameField).apply {
            editText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.setLastName(s.toString())
                }
            })
            editText?.setOnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    viewModel.updateLastNameErrorStatus()
                    viewModel.updateInputErrors()
                }
            }
            // The Done action does the same as losing focus for the last field. Returning false
            // leaves the action unconsumed, so the default handling still runs.
            editText?.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.updateLastNameErrorStatus()
                    viewModel.updateInputErrors()
                }
                false
            }
        }

        // The list is not shown here; it arrives later through the countries observer in
        // attachObservers.
        requireView().findViewById<TextInputEditText>(R.id.signUpCountryEt).setOnClickListener {
            viewModel.requestCountries()
        }

        requireView().findViewById<Button>(R.id.signUpContinueBtn).setOnClickListener {
            viewModel.createProfile()
        }
    }

    private fun attachObservers() {
        // The view lifecycle owner stops delivery once the view is destroyed, so requireView-based
        // code never runs without a view.
        viewModel.isRegistered().observe(viewLifecycleOwner, Observer {
            if (it) {
                // A false value is ignored; only a confirmed sign-up closes the activity.
                activity?.finish()
            }
        })

        viewModel.getAllCountriesEvent().observe(viewLifecycleOwner, Observer { countries ->
            showCountryPickerDialog(countries)
        })
    }

    private fun showCountryPickerDialog(allCountries: List<CountryPickerDialogFragment.Country>) {
        // This fragment is passed as the listener, so the selection comes back to
        // onCountrySelected.
        CountryPickerDialogFragment
            .newInstance(this, allCountries)
            .show(parentFragmentManager, "CountrySelectDialogFragment")
    }

    /**
     * The field shows the display name, while the request receives only the code.
     */
    override fun onCountrySelected(country: CountryPickerDialogFragment.Country) {
        requireView().findViewById<TextInputEditText>(R.id.signUpCountryEt).setText(country.name)
        viewModel.setCountryCode(country.code)
    }
}
