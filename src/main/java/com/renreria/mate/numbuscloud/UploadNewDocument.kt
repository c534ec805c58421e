/*
 * Uploads one local document as a new cloud document. It loads the content by local id, sends it
 * with its sync info, and builds new sync info that pairs the local id with the cloud id and
 * version the service returns, keeping the local timestamp.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CoroutineScope

internal class UploadNewDocument(
    private val service: CloudSynchronizationService,
    private val documentStorage: DocumentStorage,
    private val localDoc: DocumentSyncInfo
) {
    suspend fun CoroutineScope.uploadNewDocument(): CloudResult<DocumentSyncInfo> {
        // requireNotNull throws IllegalArgumentException when localId is null, while a document
        // that cannot be loaded returns an Unknown failure instead.
        val document = documentStorage.loadDocument(requireNotNull(localDoc.localId))
            ?: return CloudResult.failure(CloudError.Unknown(null, "Could not load document with id ${localDoc.localId}"))
        val result = service.cloudStorage.addDocument(localDoc, document)
        val r = result.data
        // A success that carries null data is treated as a failure.
        return if (result.isSuccess && r != null) {
            val newCloudDoc = DocumentSyncInfo(
                localId = localDoc.localId,
                cloudId = r.documentId,
                version = r.versionNumber,
                timestamp = localDoc.timestamp
            )
            CloudResult.success(newCloudDoc)
        } else CloudResult.failure(result.error ?: CloudError.Unknown())
    }
}
