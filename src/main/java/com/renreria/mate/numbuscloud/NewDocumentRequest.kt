package com.renreria.mate.numbuscloud

import com.google.gson.Gson
import com.renreria.mate.numbuscloud.models.Will2Document

/**
 * A local document to add to the cloud: each page is the WILL 2 JSON of a note page.
 */
class NewDocumentRequest(
    val localId: String,
    val displayName: String?,
    val documentMetadata: Map<String, String>?,
    val pages: List<ByteArray>
)

internal fun Will2Document.toPage(): ByteArray = Gson().toJson(this).toByteArray()

internal fun List<ByteArray>.toWill2Document(): Will2Document = Gson().fromJson(String(first()), Will2Document::class.java)
