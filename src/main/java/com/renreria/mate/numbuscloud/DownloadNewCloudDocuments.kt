/*
 * Fetches the content of each cloud document preview through its temporary link, in chunks of 20
 * requests run concurrently on Dispatchers.IO. Each fetched document goes to local storage
 * together with its id and version. Unauthorized or ConnectionTimedOut failures end the run with
 * that error; other failures only set the non-fatal flag in the returned SyncResult.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.downloadNewCloudDocuments(
        service: CloudSynchronizationService,
        nimbusDocs: Collection<DocumentPreview>,
        documentStorage: DocumentStorage
): CloudResult<SyncResult>
{
    var hasContentChanges = false
    var hasNonFatalErrors = false
    nimbusDocs.chunked(20).forEach { nimbusDocsChunk ->
        // converting to List so that all requests start immediately instead of executing one by one (like in Sequence)
        nimbusDocsChunk.map {
            async(Dispatchers.IO) {
                val result = service.cloudStorage.getWill2Document(it.temporaryWill2JsonLink)
                // A success that carries null data is treated as a failure, falling back to
                // CloudError.Unknown when no error is attached.
                if (result.isSuccess && result.data != null) {
                    // Pairs sync info, built with a null first argument, the cloud id and the
                    // version number, with the downloaded content.
                    CloudResult.success(DocumentSyncInfo(null, it.documentId, it.versionNumber) to result.data!!)
                } else {
                    CloudResult.failure(result.error ?: CloudError.Unknown())
                }
            }
        }.awaitAll()
                .partition { it.isSuccess }
                .also {
                    documentStorage.addDocuments(it.first.mapNotNull { it.data })
                    // Becomes true after the first chunk that has any success and is never reset
                    // to false.
                    hasContentChanges = hasContentChanges || it.first.isNotEmpty()
                    // Returning here exits the whole function, so documents already added from
                    // this and earlier chunks stay stored even though the result is a failure.
                    it.second.forEach { result ->
                        when (result.error) {
                            is CloudError.ServerError.Unauthorized -> return CloudResult.failure(result.error)
                            is CloudError.ConnectionTimedOut -> return CloudResult.failure(result.error)
                            else -> hasNonFatalErrors = true
                        }
                    }
                }
    }
    return CloudResult.success(SyncResult(hasContentChanges = hasContentChanges, hasNonFatalErrors = hasNonFatalErrors))
}
