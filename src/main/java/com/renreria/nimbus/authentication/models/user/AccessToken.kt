/*
 * Gson maps an access token's JSON keys onto these fields, and the user's details come nested
 * under the profile key.
 */
package com.renreria.nimbus.authentication.models.user

import com.google.gson.annotations.SerializedName

internal data class AccessToken(
    @SerializedName("sub")
    val uuid: String,
    @SerializedName("profile")
    val profile: Profile,
    @SerializedName("region")
    val region: String,
    @SerializedName("iss")
    val issuer: String,
    @SerializedName("exp")
    val expirationDate: Long,
    @SerializedName("rights")
    val rights: List<String>
)
