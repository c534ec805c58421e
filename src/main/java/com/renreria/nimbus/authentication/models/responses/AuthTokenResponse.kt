/*
 * Gson target for a token response holding two access tokens, a refresh token and optional extra
 * fields.
 */
package com.renreria.nimbus.authentication.models.responses

import com.google.gson.annotations.SerializedName

data class AuthTokenResponse(
    @SerializedName("mainToken") val nimbusAccessToken: String,
    @SerializedName("oldToken") val diffSyncAccessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("beijingId") val beijingId: String?,
    @SerializedName("beijingToken") val beijingToken: String?
)
