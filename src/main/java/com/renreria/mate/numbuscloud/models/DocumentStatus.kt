package com.renreria.mate.numbuscloud.models

import com.google.gson.annotations.SerializedName

/**
 * Only legacyId is mutable and has no JSON default, so it stays null unless set.
 */
data class DocumentStatus(
    @SerializedName("documentId")
    val documentId: String,
    @SerializedName("versionNumber")
    val versionNumber: Int,
    @SerializedName("deleted")
    val deleted: Boolean,
    var legacyId: String? = null
) {
    /** The version the WILL 2 text of the document has on the cloud. */
    val textVersionNumber: Int get() = versionNumber
}
