package com.renreria.mate.numbuscloud

/**
 * The pages of a cloud document: sent to update it, or as loaded from the cloud.
 */
class UpdateDocumentRequest(
    val cloudId: String,
    val pages: List<ByteArray>
)
