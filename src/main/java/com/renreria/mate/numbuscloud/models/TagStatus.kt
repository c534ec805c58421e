/*
 * Gson maps a tag's JSON id, label, lastModified string and document list onto this immutable
 * record through the SerializedName keys.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class TagStatus(
        @SerializedName("id")
        val id:String,
        @SerializedName("label")
        val label:String,
        @SerializedName("lastModified")
        val lastModified: String,
        @SerializedName("documents")
        val documents:List<String>
)
