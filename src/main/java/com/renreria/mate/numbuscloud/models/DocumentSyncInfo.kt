/*
 * Immutable record of one document's sync state; cloudId is the only field without a default, so
 * every construction must pass it, even as null.
 */
package com.renreria.mate.numbuscloud.models

data class DocumentSyncInfo(
    val localId: String? = null,
    val cloudId: String?,
    val version: Int = 0,
    val isModified: Boolean = false,
    val isDeleted: Boolean = false,
    val hasPages: Boolean = false,
    val timestamp: Long = 0,
    val pageCount: Int = 1,
    val displayName: String? = null,
    val documentMetadata: Map<String, String>? = null
)
