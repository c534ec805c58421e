/*
 * Writes migrated documents to the document storage in two passes, update before add, and logs the
 * local ids of each batch before writing it.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.cloud.sync.NimbusDocumentStorage
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.util.WLog

internal suspend fun updateAndAddDocuments(
    log: WLog,
    documentStorage: NimbusDocumentStorage,
    docsToUpdate: List<Pair<DocumentSyncInfo, Will2Document>>,
    docsToAdd: List<Pair<DocumentSyncInfo, Will2Document>>,
) {
    // Each entry is labelled by its local id, so one without an id shows as null.
    log.d(
        "update documents: ${docsToUpdate.joinToString(transform = UpdateDocumentLabel)}"
    )
    documentStorage.updateDocuments(docsToUpdate)
    log.d(
        "add documents: ${docsToAdd.joinToString(transform = AddDocumentLabel)}"
    )
    documentStorage.addDocuments(docsToAdd)
}
