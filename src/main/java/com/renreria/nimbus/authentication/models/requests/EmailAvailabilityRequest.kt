/*
 * JSON body for the email check, sending the address under "Email".
 */
package com.renreria.nimbus.authentication.models.requests

import com.google.gson.annotations.SerializedName

internal data class EmailAvailabilityRequest(
    @SerializedName("Email") val email: String
)
