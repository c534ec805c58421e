/*
 * Downloads a list of cloud documents and saves them to local storage, handling them in batches of
 * twenty. The documents in each batch are fetched concurrently on the IO dispatcher. Each fetched
 * document is paired with new sync info, which keeps the local id of any local record that has the
 * same cloud id. Unauthorized and timeout failures stop the download at once. Any other failure
 * only sets a flag, which is returned with the final result.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class DownloadUpdatedCloudDocuments(
    private val service: CloudSynchronizationService,
    private val localDocumentInfos: List<DocumentSyncInfo>,
    private val nimbusDocsToDownload: List<DocumentPreview>,
    private val documentStorage: DocumentStorage
) {
    suspend fun CoroutineScope.downloadUpdatedCloudDocuments(): CloudResult<CloudSynchronizationService.SyncResult> {
        // Index local records by cloud id so each download can reuse the matching local id; if two
        // records share a cloud id, the later one wins.
        val localDocsMap = localDocumentInfos.associateBy { it.cloudId }
        var hasContentChanges = false
        var hasNonFatalErrors = false
        // Batches cap the number of concurrent requests: for example, 45 documents run as 20, then
        // 20, then 5, and each batch finishes before the next one starts.
        nimbusDocsToDownload.chunked(20)
            .forEach { sublist ->
                val results = sublist.map {
                    async(Dispatchers.IO) {
                        val r = service.cloudStorage.getWill2Document(it.temporaryWill2JsonLink)
                        if (r.isSuccess && r.data != null) {
                            val cloudId = it.documentId
                            val local = localDocsMap[cloudId]
                            val localId = local?.localId
                            // The new info is marked not modified and not deleted; localId stays
                            // null when no local record matches this cloud id.
                            val cloudDocInfo = DocumentSyncInfo(
                                localId = localId,
                                cloudId = cloudId,
                                version = it.versionNumber,
                                isModified = false,
                                isDeleted = false
                            )
                            CloudResult.success(cloudDocInfo to r.data)
                        } else CloudResult.failure(r.error ?: CloudError.Unknown())
                    }
                }.awaitAll()

                val successes = results.filter { it.isSuccess }
                val failures = results.filter { !it.isSuccess }

                // Skip successes whose local id storage reports as ignored; the null-safe access
                // also lets an entry with null data pass through to mapNotNull.
                val whitelistedCloudUpdateBundles = successes
                    .mapNotNull { result -> result.data.takeIf { !documentStorage.isIgnored(it?.first?.localId) } }

                documentStorage.updateDocuments(whitelistedCloudUpdateBundles)
                // Set from whether any download succeeded, even if every success was then ignored.
                hasContentChanges = hasContentChanges || successes.isNotEmpty()

                // The first Unauthorized or ConnectionTimedOut ends the whole call; batches
                // already stored stay stored and later batches never run.
                failures.forEach {
                    when (it.error) {
                        is CloudError.ServerError.Unauthorized,
                        is CloudError.ConnectionTimedOut -> {
                            return CloudResult.failure(it.error)
                        }
                        else -> {
                            hasNonFatalErrors = true
                        }
                    }
                }
            }
        // Reached only when no batch hit a fatal error.
        return CloudResult.success(CloudSynchronizationService.SyncResult(hasContentChanges, hasNonFatalErrors))
    }
}
