/*
 * Gson model pairing a local id with an optional cloud id plus a version and a timestamp, both
 * defaulting to zero; nested Type and Status enums classify records.
 */
package com.renreria.mate.numbuscloud

import com.google.gson.annotations.SerializedName

data class SyncRecord(
        @SerializedName("localId")
        val localId: String,
        @SerializedName("cloudId")
        val cloudId: String?,
        @SerializedName("version")
        val version: Int = 0,
        @SerializedName("timestamp")
        val timestamp: Long = 0
) {

    enum class Type {
        NOTE, TAG, GROUP
    }

    enum class Status {
        DELETED, MODIFIED
    }
}
