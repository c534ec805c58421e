/*
 * Gson-mapped view of one directory, holding its child directory previews and documents along with
 * its id, label and last-modified text.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

/**
 * parentId and isFavourite are nullable and may come back empty.
 */
data class GetDirectoryStatus(
    @SerializedName("directories")
    val directories: List<DirectoryPreview>,
    @SerializedName("documents")
    val documents: List<DirectoryDocs>,
    @SerializedName("id")
    val id: String,
    @SerializedName("isFavourite")
    val isFavourite: Boolean?,
    @SerializedName("label")
    val label: String,
    @SerializedName("lastModified")
    val lastModified: String,
    @SerializedName("parentId")
    val parentId: String?
)
