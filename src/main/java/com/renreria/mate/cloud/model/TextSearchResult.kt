/*
 * Gson-mapped text hit pairing a node id with its txt value.
 */
package com.renreria.mate.cloud.model

import com.google.gson.annotations.SerializedName

data class TextSearchResult(@SerializedName("nodeId") val nodeId: String, @SerializedName("txt") val txt: String)
