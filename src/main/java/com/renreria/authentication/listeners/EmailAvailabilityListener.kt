/*
 * Reports an email availability check as a Boolean or an error.
 */
package com.renreria.authentication.listeners

import com.renreria.authentication.UserManager

interface EmailAvailabilityListener {
    fun onSuccess(isAvailable: Boolean)
    fun onError(error: UserManager.Error)
}
