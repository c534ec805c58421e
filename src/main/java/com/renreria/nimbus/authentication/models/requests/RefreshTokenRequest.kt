/*
 * Body for token refresh, sending the token under "refreshToken".
 */
package com.renreria.nimbus.authentication.models.requests

import com.google.gson.annotations.SerializedName

internal data class RefreshTokenRequest(
    @SerializedName("refreshToken") val token: String
)
