/*
 * Callback pair for a countries request: the parsed response on success, or an error.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager
import com.renreria.nimbus.authentication.models.responses.CountriesResponse

interface CountriesListener {
    fun onSuccess(response: CountriesResponse)
    fun onError(error: UserManager.Error)
}
