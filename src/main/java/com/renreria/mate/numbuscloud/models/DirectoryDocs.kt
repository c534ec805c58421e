/*
 * Gson-mapped entry for one document in a directory, holding its id, label, a nullable list of
 * page ids and a version number.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class DirectoryDocs constructor(
    @SerializedName("documentId")
    val documentId: String,

    @SerializedName("label")
    val label: String,

    @SerializedName("pageIds")
    val pageIds: MutableList<String?>?,

    @SerializedName("versionNumber")
    val versionNumber: Int
)
