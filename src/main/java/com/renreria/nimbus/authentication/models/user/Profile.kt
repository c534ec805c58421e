/*
 * Holds the user's email, name and country that Gson reads from the profile key of an access
 * token.
 */
package com.renreria.nimbus.authentication.models.user

import com.google.gson.annotations.SerializedName

data class Profile(
    @SerializedName("email")
    val email: String,
    @SerializedName("firstName")
    val firstName: String,
    @SerializedName("lastName")
    val lastName: String,
    @SerializedName("country")
    val country: String
)
