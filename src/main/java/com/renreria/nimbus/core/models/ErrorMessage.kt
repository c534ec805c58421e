/*
 * Holds the per-field validation messages from a server error body, each read by Gson as a list of
 * strings.
 */
package com.renreria.nimbus.core.models

import com.google.gson.annotations.SerializedName

/**
 * Every list is nullable, so a key missing from the JSON leaves that property null.
 */
data class ErrorMessage(
    @SerializedName("id")
    val idError: List<String>?,
    @SerializedName("DocumentValidationError")
    val documentValidationError: List<String>?,
    @SerializedName("versionNumber")
    val versionNumberError: List<String>?,
    @SerializedName("applicationName")
    val applicationNameError: List<String>?
)
