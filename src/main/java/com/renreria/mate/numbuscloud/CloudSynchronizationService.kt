/*
 * Two-way sync between a local document store and the cloud document list. sync fetches the cloud
 * list, then syncNotes sorts each local and cloud document into buckets by cloud id, version
 * number and the local modified or deleted flags. The buckets feed steps that upload new and
 * updated local documents, delete local documents, download new and updated cloud documents and
 * delete cloud documents, in that order. Each step returns a CloudResult of SyncResult, and the
 * flags of all successful steps are ORed into one result. The isSyncing flag is shared state that
 * sync raises at its start and lowers on each return.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import androidx.annotation.VisibleForTesting
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope
import timber.log.Timber
import com.renreria.mate.numbuscloud.uploadNewDocuments as uploadNewDocumentsChunked
import com.renreria.mate.numbuscloud.uploadUpdatedDocuments as uploadUpdatedDocumentsChunked

/**
 * Returns null for a null receiver; otherwise a string of the id, version number and title.
 */
private fun DocumentPreview?.toShortString() = this?.let {
    "DocumentPreview(documentId=${this.documentId})" +
            ", versionNumber=${this.versionNumber}" +
            ", documentTitle=${this.documentTitle}"
}

/**
 * Its state is the cloudStorage it talks to and the isSyncing flag; each sync call builds its
 * buckets afresh from its arguments.
 */
class CloudSynchronizationService(val cloudStorage: CloudStorage) {

    /**
     * hasContentChanges marks a step that changed documents, and hasNonFatalErrors marks some
     * items failing without stopping the sync. Both default to false, which is also the result for
     * a listing with no data.
     */
    data class SyncResult(
        val hasContentChanges: Boolean = false,
        val hasNonFatalErrors: Boolean = false
    )

    /**
     * Raised when sync starts, and lowered on each of its return paths and when listing is
     * cancelled.
     */
    var isSyncing = false
        private set

    fun cancelSync() {
        isSyncing = false
    }

    /**
     * Returns a failure that wraps the listing error with hasContentChanges false, since nothing
     * has been touched yet; otherwise returns whatever syncNotes returns.
     */
    suspend fun sync(
        localDocumentInfos: List<DocumentSyncInfo>,
        doumentStorage: DocumentStorage
    ): CloudResult<SyncResult> {
        isSyncing = true
        // retrieve cloud changes
        val result = try {
            cloudStorage.getDocumentsList()
        } catch (e: CancellationException) {
            isSyncing = false
            throw e
        }

        if (!result.isSuccess) {
            isSyncing = false
            return CloudResult.failure(
                CloudError.CloudSyncError(
                    result.error,
                    hasContentChanges = false
                )
            )
        }
        // A successful listing with no data counts as nothing to sync and returns the all-false
        // SyncResult.
        val cloudDocs: List<DocumentPreview> = result.data ?: run {
            isSyncing = false
            return CloudResult.success(SyncResult())
        }
        // The finally lowers the flag whether syncNotes returns, stops at a failing step or
        // throws.
        return try {
            syncNotes(localDocumentInfos, cloudDocs, doumentStorage)
        } finally {
            isSyncing = false
        }
    }

    @VisibleForTesting
    internal suspend fun syncNotes(
        localDocumentInfos: List<DocumentSyncInfo>,
        cloudDocuments: List<DocumentPreview>,
        documentStorage: DocumentStorage
    ): CloudResult<SyncResult> {
        val modifiedLocalDocs = mutableListOf<DocumentSyncInfo>()
        val deletedLocalDocs = mutableListOf<DocumentSyncInfo>()
        val unchangedLocalDocs = mutableListOf<DocumentSyncInfo>()
        val modifiedExistingNimbusDocs = mutableListOf<DocumentPreview>()
        val deletedExistingNimbusDocs = mutableListOf<DocumentPreview>()
        // A cloud document with a null id makes requireNotNull throw; with duplicate ids, the last
        // one in the list wins.
        val cloudDocsById = cloudDocuments.associateBy { requireNotNull(it.documentId) }
        // Starts as every cloud document; each id matched by a local document is removed. What is
        // left are cloud documents with no local counterpart, which get downloaded as new.
        val newNimbusDocs = cloudDocsById.toMutableMap()

        // building the sync stage
        //-------------------------------
        for (localDoc: DocumentSyncInfo in localDocumentInfos) {
            val localId: String? = localDoc.cloudId

            // Never uploaded, so it goes out as a new cloud document.
            if (localId == null) {
                modifiedLocalDocs.add(localDoc)
            } else {
                // in case they are mapped to a local document we remove them
                newNimbusDocs.remove(localId)

                // Versions differ, so the cloud side changed. The when tests isModified before
                // isDeleted, so a document flagged both is treated as modified.
                cloudDocsById[localId]?.let { nimbusDoc: DocumentPreview ->
                    if (localDoc.version != nimbusDoc.versionNumber) {
                        when {
                            localDoc.isModified -> {
                                // Put back after the removal above, so the cloud version is
                                // downloaded as a separate new document while the local edits are
                                // uploaded as new too, keeping both.
                                newNimbusDocs[localId] = nimbusDoc
                                modifiedLocalDocs.add(localDoc)
                            }
                            localDoc.isDeleted -> {
                                // A local delete loses to a newer cloud version: the cloud
                                // document is downloaded again as new.
                                newNimbusDocs[localId] = nimbusDoc
                            }
                            else -> {
                                // The local copy is untouched, so the newer cloud content
                                // overwrites it.
                                modifiedExistingNimbusDocs.add(nimbusDoc)
                            }
                        }
                    } else {
                        // Same version: local edits are uploaded as an update of the existing
                        // cloud document, and a local delete is carried to the cloud. An untouched
                        // document needs nothing.
                        when {
                            localDoc.isModified -> unchangedLocalDocs.add(localDoc)
                            localDoc.isDeleted -> deletedExistingNimbusDocs.add(nimbusDoc)
                            else -> Unit
                        }
                    }
                }
                    // current version was not in nimbus documents
                    ?: if (localDoc.isModified) {
                        // The id is gone from the cloud list: local edits are uploaded as new,
                        // otherwise the local copy is queued for deletion.
                        modifiedLocalDocs.add(localDoc)
                    } else {
                        // no longer in the cloud: delete locally unless it is ignored
                        deletedLocalDocs.add(localDoc)
                    }
            }
        }

        // perform actual push and pull operations
        //-------------------------------

        val result = mutableListOf<SyncResult>()

        // Steps run in this fixed order, and the first failing step returns at once. Later steps
        // are skipped and earlier ones are not undone. The steps are the chunked ones of the sibling
        // files, which go through the WILL 2 document calls; the batched private ones below stay.
        uploadNewDocumentsChunked(modifiedLocalDocs, documentStorage).also {
            if (it.isSuccess) {
                // A success without data makes requireNotNull throw instead of being skipped.
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // unchangedLocalDocs holds the same-version documents with local edits, sent here as
        // updates.
        uploadUpdatedDocumentsChunked(unchangedLocalDocs, documentStorage).also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }


        // Ignored documents are filtered out here so they stay on the device. The filter needs
        // each localId to be non-null.
        deleteLocalDocs(deletedLocalDocs.filterNot {
            documentStorage.isIgnored(requireNotNull(it.localId))
        }, documentStorage).also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // Downloads whatever is left in newNimbusDocs, including cloud versions put back after a
        // conflict.
        coroutineScope { downloadNewCloudDocuments(this@CloudSynchronizationService, newNimbusDocs.values, documentStorage) }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // Covers the documents in modifiedExistingNimbusDocs, with the full localDocumentInfos
        // passed as well.
        coroutineScope {
            with(DownloadUpdatedCloudDocuments(this@CloudSynchronizationService, localDocumentInfos, modifiedExistingNimbusDocs, documentStorage)) { downloadUpdatedCloudDocuments() }
        }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // Carries local deletes of same-version documents to the cloud.
        coroutineScope { deleteCloudDocuments(this@CloudSynchronizationService, deletedExistingNimbusDocs, documentStorage) }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // Flags are ORed over all steps. For example, if only the download step reports
        // hasNonFatalErrors, the final result has it true; hasContentChanges is true if any step
        // set it.
        return CloudResult.success(SyncResult(
                result.any { it.hasContentChanges },
                result.any { it.hasNonFatalErrors }
        ))
    }

    /**
     * Batched upload of new documents. Each batch reads every page through getNoteContent, sends
     * one newDocuments call, and on success pairs response item i with batch item i, so the
     * response order must match the request. Cloud ids and versions are written locally only when
     * no batch failed. On any failure none are written, and the error records whether any batch
     * succeeded.
     */
    private suspend fun uploadNewDocuments(localDocs: List<DocumentSyncInfo>, documentStorage: DocumentStorage): CloudResult<SyncResult> = coroutineScope {
        var hasError = false
        val newCloudIds = mutableListOf<DocumentSyncInfo>()

        val batchQueue = BatchQueue<DocumentSyncInfo>(
            7,
            BATCH_SIZE
        ) { batch: List<DocumentSyncInfo> ->
            val result = cloudStorage.newDocuments(batch.map { localDocumentSyncInfo ->
                val pageImageData = ArrayList<ByteArray>(localDocumentSyncInfo.pageCount)
                // Pages arrive one by one through the callback and are collected in order for the
                // request.
                documentStorage.getNoteContent(
                    localDocumentSyncInfo.localId!!,
                    localDocumentSyncInfo.pageCount
                ) {
                    pageImageData.add(it)
                }
                NewDocumentRequest(
                    localDocumentSyncInfo.localId,
                    localDocumentSyncInfo.displayName,
                    localDocumentSyncInfo.documentMetadata,
                    pageImageData
                )
            })

            if (result.isSuccess) {
                // A success with null data adds nothing for that batch.
                newCloudIds.addAll(result.data?.mapIndexed { index: Int, docInfo ->
                    batch[index].copy(
                        cloudId = docInfo.documentId,
                        version = docInfo.textVersionNumber
                    )
                } ?: emptyList())
            } else {
                hasError = true
            }
        }

        batchQueue.addToQueue(localDocs)
        batchQueue.finishAddingJob()
        // hasError and the id list filled by the batch callbacks are read only after join.
        batchQueue.join()

        if (hasError) {
            return@coroutineScope CloudResult.failure(
                CloudError.BatchOperationError.NewDocumentError(
                    newCloudIds.isNotEmpty()
                )
            )
        }

        newCloudIds.forEach {
            // localId is required non-null here, as it was when building the request.
            documentStorage.setDocumentCloudId(it.localId!!, it.cloudId, it.version)
        }
        return@coroutineScope CloudResult.success(
            SyncResult(
                hasContentChanges = newCloudIds.isNotEmpty(),
                hasNonFatalErrors = false
            )
        )
    }

    /**
     * Same flow as uploadNewDocuments, but each request carries the existing cloudId and goes
     * through updateDocuments; the returned id and version are stored per document.
     */
    private suspend fun uploadUpdatedDocuments(localDocs: List<DocumentSyncInfo>, documentStorage: DocumentStorage): CloudResult<SyncResult> = coroutineScope {
        var hasError = false
        val updatedCloudIds = mutableListOf<DocumentSyncInfo>()

        val batchQueue = BatchQueue<DocumentSyncInfo>(
            7,
            BATCH_SIZE
        ) { batch: List<DocumentSyncInfo> ->
            val result = cloudStorage.updateDocuments(batch.map { localDocumentSyncInfo ->
                val pageImageData = ArrayList<ByteArray>(localDocumentSyncInfo.pageCount)
                documentStorage.getNoteContent(
                    localDocumentSyncInfo.localId!!,
                    localDocumentSyncInfo.pageCount
                ) {
                    pageImageData.add(it)
                }
                UpdateDocumentRequest(
                    localDocumentSyncInfo.cloudId!!,
                    pageImageData
                )
            })

            if (result.isSuccess) {
                updatedCloudIds.addAll(result.data?.mapIndexed { index: Int, docInfo ->
                    batch[index].copy(
                        cloudId = docInfo.documentId,
                        version = docInfo.textVersionNumber
                    )
                } ?: emptyList())
            } else {
                hasError = true
            }
        }

        batchQueue.addToQueue(localDocs)
        batchQueue.finishAddingJob()
        batchQueue.join()

        // The error's flag tells whether any batch went through, though none of their versions are
        // stored.
        if (hasError ) {
            return@coroutineScope CloudResult.failure(
                CloudError.BatchOperationError.UpdateDocumentError(
                    updatedCloudIds.isNotEmpty()
                )
            )
        }

        updatedCloudIds.forEach {
            documentStorage.setDocumentCloudId(it.localId!!, it.cloudId, it.version)
        }
        return@coroutineScope CloudResult.success(
            SyncResult(
                hasContentChanges = updatedCloudIds.isNotEmpty(),
                hasNonFatalErrors = false
            )
        )
    }

    /**
     * Reports hasContentChanges true even when the list is empty.
     */
    private suspend fun deleteLocalDocs(localDocsToDelete: List<DocumentSyncInfo>, documentStorage: DocumentStorage): CloudResult<SyncResult> {
        documentStorage.deleteDocuments(localDocsToDelete)
        return CloudResult.success(
            SyncResult(
                hasContentChanges = true
            )
        )
    }

    /**
     * Downloads cloud documents by id in batches and creates each one locally. A failed download
     * call only marks a non-fatal error. An exception from local storage is logged and turns the
     * whole step into a StorageError failure. On success, hasContentChanges is true even for empty
     * input.
     */
    private suspend fun downloadNewCloudDocuments(nimbusDocs: Collection<DocumentPreview>, documentStorage: DocumentStorage): CloudResult<SyncResult> = coroutineScope {
        var hasError = false
        var hasStorageError = false

        val batchQueue = BatchQueue<DocumentPreview>(
            7,
            BATCH_SIZE
        ) { batch: List<DocumentPreview> ->
            val result = cloudStorage.loadNewDocuments(batch.map { it.documentId!! })

            if (result.isSuccess) {
                // Response item i is paired with batch item i.
                result.data?.forEachIndexed { index, document ->
                    try {
                        documentStorage.createNewDocument(batch[index], document.pages)
                    } catch (t: Throwable) {
                        Timber.e(t, "Exception while trying to edit a document")
                        hasError = true
                        hasStorageError = true
                    }
                }
            } else {
                hasError = true
            }
        }

        batchQueue.addToQueue(nimbusDocs)
        batchQueue.finishAddingJob()
        batchQueue.join()

        if (hasStorageError) {
            return@coroutineScope CloudResult.failure(CloudError.StorageError())
        }

        return@coroutineScope CloudResult.success(
            SyncResult(
                hasContentChanges = true,
                hasNonFatalErrors = hasError
            )
        )
    }

    /**
     * Like downloadNewCloudDocuments, but edits existing local documents. Cloud documents whose
     * local copy is deleted and not ignored are left out first, and the find with !! throws if no
     * local document has that cloud id.
     */
    private suspend fun downloadUpdatedCloudDocuments(
        nimbusDocsToDownload: List<DocumentPreview>,
        localDocumentInfos: List<DocumentSyncInfo>,
        documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {
        var hasError = false
        var hasStorageError = false
        val documentsToLoad = nimbusDocsToDownload
            .filterNot { nimbusDoc: DocumentPreview ->
                val localDoc: DocumentSyncInfo = localDocumentInfos.find { it.cloudId == nimbusDoc.documentId }!!
                (localDoc.isDeleted && !documentStorage.isIgnored(localDoc.localId!!))
            }

        val batchQueue = BatchQueue<DocumentPreview>(
            7,
            BATCH_SIZE
        ) { batch: List<DocumentPreview> ->
            val result = cloudStorage.loadNewDocuments(batch.map { it.documentId!! })

            if (result.isSuccess) {
                result.data?.forEachIndexed { index, document ->
                    try {
                        documentStorage.editExistingDocument(batch[index], document.pages)
                    } catch (t: Throwable) {
                        Timber.e(t, "Exception while trying to edit a document")
                        hasError = true
                        hasStorageError = true
                    }
                }
            } else {
                hasError = true
            }
        }

        batchQueue.addToQueue(documentsToLoad)
        batchQueue.finishAddingJob()
        batchQueue.join()

        if (hasStorageError) {
            return@coroutineScope CloudResult.failure(CloudError.StorageError())
        }

        return@coroutineScope CloudResult.success(
            SyncResult(
                hasContentChanges = true,
                hasNonFatalErrors = hasError
            )
        )
    }

    /**
     * Deletes cloud documents in batches. A failed call only sets hasNonFatalErrors, so this step
     * never returns failure. hasContentChanges follows whether the list was non-empty, not whether
     * deletion worked.
     */
    private suspend fun deleteCloudDocuments(
        nimbusDocsToDelete: List<DocumentPreview>,
        documentStorage: DocumentStorage
    ): CloudResult<SyncResult> = coroutineScope {
        var hasError = false

        val batchQueue = BatchQueue<DocumentPreview>(
            7,
            BATCH_SIZE
        ) { batch: List<DocumentPreview> ->
            val result = cloudStorage.deleteDocuments(batch.map { it.documentId!!})

            if (!result.isSuccess) {
                hasError = true
            }
        }

        batchQueue.addToQueue(nimbusDocsToDelete)
        batchQueue.finishAddingJob()

        batchQueue.join()

        return@coroutineScope CloudResult.success(CloudSynchronizationService.SyncResult(hasContentChanges = nimbusDocsToDelete.isNotEmpty(), hasNonFatalErrors = hasError))
    }

    companion object {
        /**
         * Items per batch handed to each BatchQueue.
         */
        private const val BATCH_SIZE = 20
    }
}
