/*
 * Login body with email and password under capitalized JSON keys.
 */
package com.renreria.nimbus.authentication.models.requests

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("Email") val email: String = "",
    @SerializedName("Password") val password: String = ""
)
