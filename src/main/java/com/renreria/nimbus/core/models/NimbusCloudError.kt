/*
 * Describes a server error body as Gson reads it; NimbusResponse.Error carries it to callers.
 */
package com.renreria.nimbus.core.models

import com.google.gson.annotations.SerializedName

/**
 * errors and versionMismatchInfo are nullable for bodies that omit them.
 */
data class NimbusCloudError(
    @SerializedName("title")
    val title: String,
    @SerializedName("status")
    val status: Int,
    @SerializedName("errors")
    val errors: ErrorMessage?,
    @SerializedName("versionMismatchInfo")
    val versionMismatchInfo: VersionMismatchInfo?
)
