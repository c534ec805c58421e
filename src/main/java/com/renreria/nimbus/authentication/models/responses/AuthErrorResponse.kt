/*
 * Holds an authentication error body that Gson parses from the JSON keys errors, status, title,
 * traceId and type, along with shared string constants.
 */
package com.renreria.nimbus.authentication.models.responses

import com.google.gson.annotations.SerializedName

data class AuthErrorResponse(
    @SerializedName("errors") val errors: Map<String, List<String>>?,
    @SerializedName("status") val status: Int,
    @SerializedName("title") val title: String?,
    @SerializedName("traceId") val traceId: String?,
    @SerializedName("type") val type: String?
) {

    /**
     * The constants form two groups: snake_case codes and PascalCase field names, matching the
     * value and key shapes of errors.
     */
    companion object {
        const val EMAIL_TAKEN = "email_taken"
        const val NOT_REGISTERED = "not_registered"
        const val REQUIRED = "required"
        const val NOT_VALID = "not_valid"

        const val FIRST_NAME = "FirstName"
        const val LAST_NAME = "LastName"
        const val EMAIL = "Email"
        const val PASSWORD = "Password"
        const val COUNTRY = "Country"
        const val LANGUAGE = "Language"
    }
}
