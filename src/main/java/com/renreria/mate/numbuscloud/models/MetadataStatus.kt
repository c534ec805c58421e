/*
 * Gson-mapped result carrying an id, last-modified text, an isNew flag and an updatedEntries
 * count.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class MetadataStatus(
    @SerializedName("id")
    val id: String,
    @SerializedName("lastModified")
    val lastModified: String,
    @SerializedName("isNew")
    val isNew: Boolean,
    @SerializedName("updatedEntries")
    val updatedEntries: Int
)
