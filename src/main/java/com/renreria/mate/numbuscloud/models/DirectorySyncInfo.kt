/*
 * Gson-mapped directory payload in which the JSON key "name" is read into directoryName; every
 * other field is nullable and defaults to null when the object is built in Kotlin.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class DirectorySyncInfo constructor(
    @SerializedName("parentId")
    val parentId: String? = null,

    @SerializedName("name")
    val directoryName: String?,

    @SerializedName("isFavourite")
    val isFavourite: Boolean? = null,

    @SerializedName("documentIds")
    val documentIds: List<String?>? = null,

    @SerializedName("properties")
    val properties: Map<String, String?>? = null,

    @SerializedName("deletedEntries")
    val deletedEntries: Int? = null
)
