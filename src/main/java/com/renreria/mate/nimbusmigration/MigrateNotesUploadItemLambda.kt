/*
 * Uploads one local note to cloud storage and turns the outcome into a CloudResult carrying the
 * note's local id, cloud id and version. It loads the full note through the cloud manager and
 * sends it with the note's identifier as the legacy id. It then maps the response: a normal
 * success, a BadRequest naming this same legacy id (also treated as success), or any other error
 * wrapped in a CloudSyncError. onUpload is called once per invoke, after the result is built.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.sync.toDocInfo
import com.renreria.mate.cloud.sync.toWill2Doc
import com.renreria.mate.numbuscloud.models.DocumentStatus
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class MigrateNotesUploadItemLambda(private val note: Note,
                               private val results: List<Deferred<CloudResult<DocumentSyncInfo>>>,
                               private val worker: NimbusCloudMigrationWorker,
                               private val onUpload: () -> Unit,
                               private val scope : CoroutineScope) {

    suspend operator fun invoke(): CloudResult<DocumentSyncInfo> {

        var uploadResult: CloudResult<DocumentSyncInfo>
        // The cast throws ClassCastException if loadFullDocument returns something other than a
        // Note; the upload metadata comes from the passed note, and only the document body comes
        // from the loaded one.
        val document = worker.cloudManager.loadFullDocument(note) as Note
        val docInfo = note.toDocInfo()
        val cloudResult =
            worker.cloudStorage.addDocument(docInfo, document.toWill2Doc(), note.identifier)
        // A result flagged successful but with null data also takes the failure path, so the
        // success branch below can cast data without a null check.
        uploadResult = if (!cloudResult.isSuccess || cloudResult.data == null) {
            if (cloudResult.error is CloudError.ServerError.BadRequest) {
                val error =cloudResult.error as CloudError.ServerError.BadRequest
                // The BadRequest body is parsed as a DocumentApiError, whose legacyId,
                // versionNumber and nimbusId describe the copy the server already holds.
                val badRequestError = worker.gson.fromJson(error.json, CloudError.DocumentApiError::class.java)
                // the document already exists on the server for this legacy id, so reuse its info
                if (badRequestError.legacyId == note.identifier) {

                    CloudResult.success(
                        DocumentSyncInfo(
                        localId = note.identifier,
                        version = badRequestError.versionNumber,
                        cloudId = badRequestError.nimbusId
                        )
                    )

                }else{
                    // Both failure branches keep the original error as cause, and the batch caller
                    // unwraps it again when it builds the worker result.
                    CloudResult.failure(
                        CloudError.CloudSyncError(
                            cause = cloudResult.error,
                            message = "Failed to upload document with legacyId ${note.identifier}",
                        )

                    )
                }

            } else {

                CloudResult.failure(
                    CloudError.CloudSyncError(
                        cause = cloudResult.error,
                        message = "Failed to upload document with legacyId ${note.identifier}",
                    )
                )

            }
        } else {
            CloudResult.success(
                DocumentSyncInfo(
                    localId = note.identifier,
                    version = (cloudResult.data as DocumentStatus).versionNumber,
                    cloudId = (cloudResult.data as DocumentStatus).documentId)
            )
        }
        onUpload()
        return uploadResult

    }
}
