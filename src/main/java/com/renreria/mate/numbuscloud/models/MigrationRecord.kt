/*
 * Gson-mapped link from a legacyId to a nimbusId, which may be null, with status and type as plain
 * strings.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class MigrationRecord(
    @SerializedName("legacyId")
    val legacyId: String,
    @SerializedName("nimbusId")
    val nimbusId: String?,
    @SerializedName("status")
    val status: String,
    @SerializedName("type")
    val type: String
)
