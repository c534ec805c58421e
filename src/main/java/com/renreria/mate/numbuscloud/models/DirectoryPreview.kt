/*
 * Gson-mapped directory summary with id, label, a last-modified string, an optional favourite flag
 * and preview, and its documents nested as DirectoryDocs entries.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class DirectoryPreview constructor(
    @SerializedName("id")
    val id: String,
    @SerializedName("isFavourite")
    val isFavourite: Boolean?,
    @SerializedName("label")
    val label: String,
    @SerializedName("lastModified")
    val lastModified: String,
    @SerializedName("preview")
    val preview: String?,
    @SerializedName("documents")
    val documents: MutableList<DirectoryDocs>
)
