/*
 * Gson target whose countries JSON object becomes a map from string keys to string values.
 */
package com.renreria.nimbus.authentication.models.responses

import com.google.gson.annotations.SerializedName

data class CountriesResponse(
    @SerializedName("countries") val countries: Map<String, String>
)
