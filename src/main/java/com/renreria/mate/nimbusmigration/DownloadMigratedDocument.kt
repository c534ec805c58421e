/*
 * Downloads a migrated document from the temporary link in its cloud preview and pairs it with
 * sync info that ties the legacy id to the cloud document id and version.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.cloud.sync.withDecodedInk
import com.renreria.mate.numbuscloud.CloudStorage
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult

internal suspend fun CloudStorage.downloadMigratedDocument(
    cloudNote: DocumentPreview,
    legacyId: String,
    onDownload: () -> Unit,
): CloudResult<Pair<DocumentSyncInfo, Will2Document>> {
    val result = this.getWill2Document(cloudNote.temporaryWill2JsonLink)
    // Success needs both the success flag and non-null data, so a successful call with no data
    // takes the failure branch.
    val downloadedResult = if (result.isSuccess && result.data != null) {
        CloudResult.success(
            DocumentSyncInfo(
                legacyId,
                cloudNote.documentId,
                cloudNote.versionNumber
            ) to result.data!!.withDecodedInk()
        )
    } else {
        // The original error is kept as the cause, and the message names the cloud document id.
        CloudResult.failure(
            CloudError.CloudSyncError(
                cause = result.error,
                message = "Failed to download document with nimbusId ${cloudNote.documentId}"
            )
        )
    }
    // Runs after either branch, so the callback fires for failed downloads as well as successful
    // ones.
    onDownload()
    return downloadedResult
}
