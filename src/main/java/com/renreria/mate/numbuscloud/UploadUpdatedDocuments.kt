/*
 * Uploads edited local documents that already have a cloud id, in chunks, each through
 * uploadDocument, and saves the returned cloud id and version locally per chunk. Unauthorized or
 * ConnectionTimedOut stops the step with that error; other failures only set hasNonFatalErrors.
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

/**
 * Same chunked flow as uploadNewDocuments, but through uploadDocument. Each chunk of 20 finishes
 * before the next one starts.
 */
suspend fun CloudSynchronizationService.uploadUpdatedDocuments(localDocs: List<DocumentSyncInfo>, documentStorage: DocumentStorage) =
    coroutineScope {
        var hasNonFatalErrors = false
        for (nextChunk in localDocs.chunked(20)) {

            val mappedDocs = nextChunk.map {
                async(Dispatchers.IO) {
                    uploadDocument(it, documentStorage)
                }
            }.awaitAll()
            val successfulResults = mappedDocs.filter { it.isSuccess }
            val failedDocuments = mappedDocs.filter { !it.isSuccess }

            val successfulDocuments = successfulResults.mapNotNull { it.data }

            // Infos are stored before fatal errors are checked. So an Unauthorized in chunk two
            // still leaves chunk one and the successes of chunk two recorded.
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

        CloudResult.success(
            SyncResult(
                hasNonFatalErrors = hasNonFatalErrors
            )
        )
    }

/**
 * Loads the full WILL 2 document and sends it with updateDocument. The result keeps localId and
 * timestamp from the input and takes cloudId and version from the response.
 */
internal suspend fun CloudSynchronizationService.uploadDocument(localDoc: DocumentSyncInfo, documentStorage: DocumentStorage): CloudResult<DocumentSyncInfo> {
    // A document that cannot be loaded fails with an Unknown error naming its id; requireNotNull
    // throws if localId is null.
    val will2Document = documentStorage.loadDocument(requireNotNull(localDoc.localId))
        ?: return CloudResult.failure(
            CloudError.Unknown(
                message = "Could not load document with id ${localDoc.localId}"
            )
        )

    val result = cloudStorage.updateDocument(localDoc, will2Document)

    val documentStorageInfo = result.data
    return if (result.isSuccess && documentStorageInfo != null) {
        CloudResult.success(
            DocumentSyncInfo(
                localId = localDoc.localId,
                cloudId = documentStorageInfo.documentId,
                version = documentStorageInfo.versionNumber,
                timestamp = localDoc.timestamp
            )
        )
    } else {
        // A success with no data also ends here, as Unknown since there is no error to pass on.
        CloudResult.failure(result.error ?: CloudError.Unknown())
    }
}
