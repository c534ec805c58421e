/*
 * Collects the profile part of a sign-up request (first name, last name and country) and submits
 * it. Each setter replaces the request with a copy, recomputes overall validity and, for names,
 * the stored per-field error, but republishes the error list only when that field has become
 * valid. Countries are fetched once at construction with no UI feedback, and requestCountries
 * either posts that cached list or refetches with loading and error display. createProfile sends
 * the request and reports success through isRegistered. The request must be assigned from outside
 * before any setter, validity check or createProfile runs.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.ui.BaseViewModel
import com.renreria.nimbus.authentication.ui.FirstNameInputError
import com.renreria.nimbus.authentication.ui.InputError
import com.renreria.nimbus.authentication.ui.LastNameInputError
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment.Country
import com.renreria.nimbus.authentication.ui.utils.InputValidator
import com.renreria.nimbus.authentication.utils.AuthenticationError
import com.renreria.nimbus.core.utils.SingleLiveEvent
import java.util.Locale

class ProfileCreationViewModel : BaseViewModel() {
    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                             CREATE PROFILE                                                ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    private val _isRegistered = MutableLiveData<Boolean>()
    /**
     * Read-only view of the registration flag, which only ever receives true, after a successful
     * sign-up, and has no value before that.
     */
    val isRegistered: LiveData<Boolean>
        get() = _isRegistered

    /**
     * A single validator checks both first and last names, so both follow the same rule.
     */
    private val nameValidator: InputValidator = InputValidator.createNameValidator()

    /**
     * Never assigned in this class: it must be set before the setters, the validity getters or
     * createProfile run, otherwise Kotlin throws UninitializedPropertyAccessException. The setters
     * never mutate it; they replace it with a copy.
     */
    lateinit var request: SignUpRequest
    /**
     * Stored per-field errors, where null means the field passes. Changing them alone changes
     * nothing for observers until updateInputErrors publishes them.
     */
    private var firstNameInputError: InputError? = null
    private var lastNameInputError: InputError? = null

    /**
     * Carries the country list to the picker and is filled only by requestCountries or by a
     * loadCountries call with updateLiveEvent true, never by the silent load from init.
     */
    private val _allCountriesEvent = SingleLiveEvent<List<Country>>()
    val allCountriesEvent: LiveData<List<Country>>
        get() = _allCountriesEvent
    /*******************************************************************************************************************/


    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                             INITIALIZATION                                                ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    init {
        // Prefetches countries silently so a later requestCountries can post them at once. If this
        // fetch fails the cache stays null and the next request retries.
        loadCountries()
    }
    /*******************************************************************************************************************/


    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                               VALIDATION                                                  ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    /**
     * Checks if firstName String is valid.
     *
     * @return True if the firstName String is valid, false otherwise.
     */
    private val isFirstNameValid: Boolean
        get() = nameValidator.isValid(request.firstName)

    /**
     * Checks if lastName String is valid.
     *
     * @return True if the lastName String is valid, false otherwise.
     */
    private val isLastNameValid: Boolean
        get() = nameValidator.isValid(request.lastName)
    /*******************************************************************************************************************/

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                              ACTIONS                                                      ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    fun setFirstName(firstName: String) {
        // The request is updated first so the validity and error checks read the new name. The
        // list is republished only when the name is now valid, so a shown error disappears once
        // the input is fixed, while a new error stays stored until updateInputErrors is called.
        request = request.copy(firstName = firstName)
        invalidateInput()
        updateFirstNameErrorStatus()

        if (isFirstNameValid) {
            updateInputErrors()
        }
    }

    fun setLastName(lastName: String) {
        // Same flow as setFirstName, using the last name and its own error field.
        request = request.copy(lastName = lastName)
        invalidateInput()
        updateLastNameErrorStatus()

        if (isLastNameValid) {
            updateInputErrors()
        }
    }

    fun setCountryCode(countryCode: String) {
        // The language code is read from the device at this moment and stored together with the
        // country, e.g. a device set to en-US gives "en".
        request = request.copy(countryCode = countryCode, languageCode = deviceLanguage)
        invalidateInput()
    }
    /*******************************************************************************************************************/


    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                        ERROR HANDLING                                                     ****
     ****                                                                                                           ****
     ********************************************************************************************************************/

    /**
     * Decides whether the input is valid by checking the names and the country code.
     */
    private fun invalidateInput() {
        // All three must hold, e.g. two valid names with an empty country code still give false.
        // The name errors are not touched here.
        val validInput = isFirstNameValid && isLastNameValid && request.countryCode.isNotEmpty()
        setValidInput(validInput)
    }

    /**
     * Creates a list of active [InputError]s and updates the field.
     */
    fun updateInputErrors() {
        // listOfNotNull drops fields without an error, so an empty list means neither name has
        // one. The first-name error always comes before the last-name error.
        setInputErrors(listOfNotNull(firstNameInputError, lastNameInputError))
    }

    /**
     * Checks the [FirstNameInputError] activation criteria and updates the field.
     */
    fun updateFirstNameErrorStatus() {
        // Only decides the stored error; nothing is shown until updateInputErrors publishes it.
        firstNameInputError = if (!isFirstNameValid) FirstNameInputError() else null
    }

    /**
     * Checks the [LastNameInputError] activation criteria and updates the field.
     */
    fun updateLastNameErrorStatus() {
        lastNameInputError = if (!isLastNameValid) LastNameInputError() else null
    }
    /*******************************************************************************************************************/


    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                              REQUESTS                                                     ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    /**
     * Sends a sign up request to create user's profile.
     * If the request is successful [isRegistered] is set to true.
     */
    fun createProfile() {
        // Loading is switched on before the call and off in both callbacks, so every completed
        // request ends the loading state.
        setLoading(true)
        NimbusAuthenticator.requestSignUp(request, object : AuthenticationListener<AuthTokenResponse> {
            override fun onSuccess(result: AuthTokenResponse) {
                _isRegistered.value = true
                setLoading(false)
            }

            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                // On failure isRegistered keeps its previous value, and the error goes to the
                // shared error display.
                showRequestError(error)
                setLoading(false)
            }
        })
    }
    /*******************************************************************************************************************/

    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                              COUNTRIES                                                    ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    private var allCountriesList: List<Country>? = null

    /**
     * Posts the supported countries list, loading it first if it isn't available yet.
     */
    fun requestCountries() {
        // A null cache means there has been no successful load yet, either because the init fetch
        // failed or because it has not answered. In that case a visible load starts and posts the
        // list itself.
        allCountriesList.let {
            if (it == null) {
                loadCountries(true)
            } else {
                // Posting the cached list skips the network, so repeated picker openings reuse one
                // fetch.
                _allCountriesEvent.value = it
            }
        }
    }

    /**
     * Loads supported countries list and saves it to be also used everywhere else if needed.
     *
     * @param updateLiveEvent if true the new list of Countries will be posted and displayed on the spinner dialog
     */
    private fun loadCountries(updateLiveEvent: Boolean = false) {
        if (updateLiveEvent) {
            setLoading(true)
        }
        NimbusAuthenticator.getCountries(object : AuthenticationListener<CountriesResponse> {
            override fun onSuccess(result: CountriesResponse) {
                // Each entry's key is treated as a region code and named in the device's default
                // locale, e.g. key "DE" gives Country("DE", "Germany") on an English device.
                allCountriesList = result.countries.map { (key, value) ->
                    Country(key, Locale("", key).displayCountry)
                }
                // The cache is always stored, but only a visible load posts it and ends loading.
                if (updateLiveEvent) {
                    _allCountriesEvent.value = allCountriesList
                    setLoading(false)
                }
            }

            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                // Failures of the silent init load are swallowed, leaving the cache null so
                // requestCountries tries again.
                if(updateLiveEvent) {
                    showRequestError(error)
                    setLoading(false)
                }
            }
        })
    }
    /*******************************************************************************************************************/


    /*******************************************************************************************************************
     ****                                                                                                           ****
     ****                                              HELPERS                                                      ****
     ****                                                                                                           ****
     ********************************************************************************************************************/
    private val deviceLanguage: String
        get() {
            // Reads the first locale of the system configuration rather than the app's, so the
            // result follows the device's preferred language.
            val locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
            var language = locale.language
            // Chinese keeps its region to tell variants apart, e.g. zh with CN gives "zh-cn",
            // while every other language is returned bare, e.g. "fr". Lowercasing with Locale.US
            // keeps the suffix independent of the device locale.
            if (language == Locale.CHINESE.language) {
                language += "-" + locale.country.lowercase(Locale.US)
            }
            return language
        }
    /*******************************************************************************************************************/
}
