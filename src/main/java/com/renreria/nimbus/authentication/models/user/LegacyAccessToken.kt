/*
 * Gson maps an older token JSON layout onto these fields, where name, email and country sit as
 * flat top-level keys and a separate refresh expiry is carried.
 */
package com.renreria.nimbus.authentication.models.user

import com.google.gson.annotations.SerializedName

/**
 * The sub, iss, aud and exp keys follow JWT claim names.
 */
internal data class LegacyAccessToken(
    @SerializedName("sub")
    val uuid: String,
    @SerializedName("given_name")
    val userFirstName: String,
    @SerializedName("family_name")
    val userLastName: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("iss")
    val issuer: String,
    @SerializedName("aud")
    val audience: String,
    @SerializedName("exp")
    val expirationDate: Long,
    @SerializedName("refreshexp")
    val refreshExpirationDate: Long,
    @SerializedName("rights")
    val rights: List<String>
)
