/*
 * Uploads new local documents in chunks of 20, each document on the IO dispatcher through
 * UploadNewDocument. After each chunk the returned infos are saved with updateDocumentsInfo, then
 * failures are checked. Unauthorized or ConnectionTimedOut ends the whole step as a failure, while
 * other errors only set hasNonFatalErrors.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun CloudSynchronizationService.uploadNewDocuments(localDocs: List<DocumentSyncInfo>, documentStorage: DocumentStorage) =
    coroutineScope {
        var hasNonFatalErrors = false
        for (nextChunk in localDocs.chunked(20)) {

            val mappedDocs = nextChunk.map {
                async(Dispatchers.IO) {
                    UploadNewDocument(this@uploadNewDocuments, documentStorage, it).run { uploadNewDocument() }
                }
            }.awaitAll()
            val successfulResults = mappedDocs.filter { it.isSuccess }
            val failedDocuments = mappedDocs.filter { !it.isSuccess }

            val successfulDocuments = successfulResults.mapNotNull { it.data }

            // Saved before failures are checked, so a fatal error in a later chunk leaves earlier
            // uploads recorded. For example, 45 documents run as chunks of 20, 20 and 5.
            documentStorage.updateDocumentsInfo(successfulDocuments)

            failedDocuments.forEach {
                when (it.error) {
                    is CloudError.ServerError.Unauthorized,
                    is CloudError.ConnectionTimedOut -> {
                        return@coroutineScope CloudResult.failure<SyncResult>(it.error)
                    }
                    else -> hasNonFatalErrors = true
                }
            }

        }
        // hasContentChanges stays at its default false here.
        CloudResult.success(
            SyncResult(
                hasNonFatalErrors = hasNonFatalErrors
            )
        )
    }
