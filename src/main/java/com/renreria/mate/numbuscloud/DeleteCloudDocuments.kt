/*
 * Deletes the given documents from cloud storage in chunks of 20, starting each chunk's deletions
 * concurrently on Dispatchers.IO and awaiting them all before the next chunk. Successful ids are
 * then removed from local storage. An Unauthorized or ConnectionTimedOut failure ends the whole
 * run; any other failure only marks the result as having non-fatal errors.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.deleteCloudDocuments(
        service: CloudSynchronizationService,
        nimbusDocsToDelete: List<DocumentPreview>,
        documentStorage: DocumentStorage
): CloudResult<SyncResult>
{
    // Set once any failure in any chunk is neither Unauthorized nor ConnectionTimedOut, and never
    // reset.
    var hasNonFatalErrors = false

    // never update more than 20 Nimbus docs at one time
    nimbusDocsToDelete.chunked(20).forEach { nimbusDocsChunk ->
        // converting to List so that all requests start immediately instead of executing one by one (like in Sequence)
        nimbusDocsChunk.map {
            async(Dispatchers.IO) {
                val result = service.cloudStorage.deleteDocument(it.documentId)
                if (result.isSuccess) CloudResult.success(it.documentId)
                else CloudResult.failure(result.error ?: CloudError.Unknown())
            }
        }.awaitAll()
                .partition { it.isSuccess }
                .also {
                    // Local removal runs before the failures are checked, so a chunk's successes
                    // are applied even when that same chunk then aborts the run.
                    documentStorage.deleteDocumentsWithCloudIds(it.first.mapNotNull { it.data })
                    // These returns are non-local (forEach and also are inline) and leave the
                    // function at once; e.g. with 45 documents, a fatal error in the second chunk
                    // means the last chunk of 5 is never sent.
                    it.second.forEach { result ->
                        when (result.error) {
                            is CloudError.ServerError.Unauthorized -> return CloudResult.failure(result.error)
                            is CloudError.ConnectionTimedOut -> return CloudResult.failure(result.error)
                            else -> hasNonFatalErrors = true
                        }
                    }
                }
    }
    return CloudResult.success(SyncResult(hasNonFatalErrors = hasNonFatalErrors))
}
