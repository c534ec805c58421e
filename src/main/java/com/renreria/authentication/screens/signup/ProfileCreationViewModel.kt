/*
 * Holds the sign-up request being edited and derives overall validity and per-field errors from
 * it. Each setter replaces the request with a copy and recomputes validity: both names must pass
 * the name validator and the country code must be non-empty. Field errors are published only when
 * the edited field is valid or when the fragment asks, so markers clear while typing but appear
 * only after leaving a field. Countries are fetched quietly at construction and cached, and
 * requestCountries serves the cache or refetches with loading and error reporting. createProfile
 * sends the request and flags registration on success.
 */
package com.renreria.authentication.screens.signup

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment
import com.renreria.authentication.UserManager
import com.renreria.authentication.listeners.CountriesListener
import com.renreria.authentication.listeners.LoginListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.CountriesResponse
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.authentication.screens.BaseViewModel
import com.renreria.authentication.screens.FirstNameInputError
import com.renreria.authentication.screens.InputError
import com.renreria.authentication.screens.LastNameInputError
import com.renreria.nimbus.authentication.ui.utils.InputValidator
import com.renreria.nimbus.core.utils.SingleLiveEvent
import java.util.Locale

/**
 * Description: ViewModel for the Profile creation Screen. Responsible for functionality related to
 * creating a new Profile (Sign up).
 */
internal class ProfileCreationViewModel() : BaseViewModel() {

    /**
     * Any setter or validity check before this is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var request: SignUpRequest
    private val nameValidator = InputValidator.createNameValidator()

    private val _isRegistered = MutableLiveData<Boolean>()
    private val _allCountriesEvent = SingleLiveEvent<List<CountryPickerDialogFragment.Country>>()
    /**
     * This stays null until a fetch succeeds, and a null value makes requestCountries fetch again.
     */
    private var allCountriesList: List<CountryPickerDialogFragment.Country>? = null

    private fun isFirstNameValid(): Boolean {
        return nameValidator.isValid(request.firstName)
    }

    private fun isLastNameValid(): Boolean {
        return nameValidator.isValid(request.lastName)
    }

    fun isRegistered(): LiveData<Boolean> {
        return _isRegistered
    }

    fun getAllCountriesEvent(): LiveData<List<CountryPickerDialogFragment.Country>> {
        return _allCountriesEvent
    }

    /**
     * If the new name is invalid, the error is stored but not published, so a marker does not pop
     * up mid-typing. Once the name is valid, publishing clears its marker.
     */
    fun setFirstName(firstName: String) {
        request = request.copy(firstName = firstName)
        invalidateInput()
        updateFirstNameErrorStatus()
        if (isFirstNameValid()) {
            updateInputErrors()
        }
    }

    fun setLastName(lastName: String) {
        request = request.copy(lastName = lastName)
        invalidateInput()
        updateLastNameErrorStatus()
        if (isLastNameValid()) {
            updateInputErrors()
        }
    }

    fun setCountryCode(countryCode: String) {
        // The device language is read at selection time and sent together with the code.
        request = request.copy(countryCode = countryCode, languageCode = getDeviceLanguage())
        invalidateInput()
    }

    /**
     * An empty country code keeps the input invalid even when both names pass.
     */
    private fun invalidateInput() {
        val isValid =
            isFirstNameValid() && isLastNameValid() && request.countryCode.isNotEmpty()
        setValidInput(isValid)
    }

    private var firstNameInputError: InputError? = null
    private var lastNameInputError: InputError? = null

    fun updateInputErrors() {
        // Cleared fields drop out, so a null first name error and a set last name error give
        // [LastNameInputError].
        val inputErrors = listOfNotNull(firstNameInputError, lastNameInputError)
        setInputErrors(inputErrors)
    }

    fun updateFirstNameErrorStatus() {
        firstNameInputError = if (!isFirstNameValid()) FirstNameInputError() else null
    }

    fun updateLastNameErrorStatus() {
        lastNameInputError = if (!isLastNameValid()) LastNameInputError() else null
    }

    fun createProfile() {
        // Loading stays on until one of the callbacks turns it off.
        setLoading(true)
        UserManager.requestSignUp(request, object : LoginListener {
            override fun onSuccess(token: String) {
                _isRegistered.value = true
                setLoading(false)
            }

            override fun onError(error: UserManager.Error, errorResponse: AuthErrorResponse?) {
                showRequestError(error)
                setLoading(false)
            }

        })
    }

    fun requestCountries() {
        if (allCountriesList == null) {
            loadCountries(true)
        } else {
            // The elvis operator is needed because a mutable property cannot be smart-cast after
            // the null check.
            _allCountriesEvent.value = allCountriesList ?: return
        }
    }

    init {
        // The init block sits after every property initializer, so a callback that completes
        // synchronously cannot have its cache assignment overwritten by a later initializer.
        loadCountries()
    }

    private fun loadCountries(updateLiveEvent: Boolean = false) {
        // The background load at construction leaves loading and errors untouched. A failure is
        // silent and simply leaves the cache null.
        if (updateLiveEvent) setLoading(true)
        UserManager.getCountries(object : CountriesListener {
            override fun onSuccess(response: CountriesResponse) {
                val list = response.countries.map {
                    val code = it.key
                    // Only the map keys are used. The name is localized to the default locale, so
                    // "FR" becomes "France" under English.
                    val name = Locale("", code).displayCountry
                    CountryPickerDialogFragment.Country(it.key, name)
                }
                allCountriesList = list

                if (updateLiveEvent) {
                    _allCountriesEvent.value = list
                    setLoading(false)
                }
            }

            override fun onError(error: UserManager.Error) {
                if (updateLiveEvent) {
                    showRequestError(error)
                    setLoading(false)
                }
            }

        })
    }

    private fun getDeviceLanguage(): String {
        // The system configuration is read rather than the app's, and only its first locale is
        // used.
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val locale = locales[0]
        val language = locale.language
        // Chinese gets a lowercase region, so zh with TW gives "zh-tw", while any other language
        // stays bare, such as "en".
        return if (language == Locale.CHINESE.language) {
            language + "-" + locale.country.lowercase(Locale.US)
        } else {
            language
        }
    }
}
