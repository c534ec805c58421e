/*
 * Carries the expected and actual version numbers that NimbusCloudError.versionMismatchInfo
 * reports.
 */
package com.renreria.nimbus.core.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "error" fills isError; it and documentId are nullable, so either may be absent.
 */
data class VersionMismatchInfo(
    @SerializedName("expectedVersion")
    val expectedVersion: Int,
    @SerializedName("actualVersion")
    val actualVersion: Int,
    @SerializedName("error")
    val isError: Boolean?,
    @SerializedName("documentId")
    val documentId: String?
)
