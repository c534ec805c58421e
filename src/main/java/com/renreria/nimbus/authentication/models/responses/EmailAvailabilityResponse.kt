/*
 * Gson target holding a single isAvailable boolean, visible only inside this module.
 */
package com.renreria.nimbus.authentication.models.responses

import com.google.gson.annotations.SerializedName

internal data class EmailAvailabilityResponse(
    @SerializedName("isAvailable") val isAvailable: Boolean
)
