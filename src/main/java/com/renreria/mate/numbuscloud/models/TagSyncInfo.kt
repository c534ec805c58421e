/*
 * Gson payload pairing a tag name with document ids, both nullable.
 */
package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

data class TagSyncInfo(
        @SerializedName("documentIds")
        val documentIds:List<String>? = null,
        @SerializedName("name")
        val name:String?
)
