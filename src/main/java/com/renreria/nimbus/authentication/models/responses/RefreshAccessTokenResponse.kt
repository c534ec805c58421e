/*
 * Holds a raw body, a status code and a success flag; isSuccessful stays false unless the caller
 * passes true.
 */
package com.renreria.nimbus.authentication.models.responses

class RefreshAccessTokenResponse(
    val body: String?,
    val code: Int,
    val isSuccessful: Boolean = false
)
