package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import androidx.annotation.VisibleForTesting
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlinx.coroutines.coroutineScope

/**
 * Returns null for a null preview. Includes only id, version and title.
 */
private fun DocumentPreview?.toShortString() = this?.let {
    "DocumentPreview(documentId=${this.documentId})" +
            ", versionNumber=${this.versionNumber}" +
            ", documentTitle=${this.documentTitle}"
}

/**
 * Two-way sync between local documents and cloud storage. Each document is sorted into a push,
 * pull or delete list and then applied in batches.
 */
class CloudSynchronizationService(val cloudStorage: CloudStorage) {

    /**
     * Merged across all steps: a flag is true if any step set it.
     */
    data class SyncResult(
        val hasContentChanges: Boolean = false,
        val hasNonFatalErrors: Boolean = false
    )

    /**
     * Set for the duration of sync and cleared on every return path.
     */
    var isSyncing = false
        private set

    /**
     * Clearing the flag does not stop a sync that is already running in this class.
     */
    fun cancelSync() {
        isSyncing = false
    }

    suspend fun sync(
        localDocumentInfos: List<DocumentSyncInfo>,
        doumentStorage: DocumentStorage
    ): CloudResult<SyncResult> {
        isSyncing = true
        // retrieve cloud changes
        val result = cloudStorage.getDocumentsList()

        if (!result.isSuccess) {
            isSyncing = false
            // Nothing has been applied yet, so no content changed.
            return CloudResult.failure(
                CloudError.CloudSyncError(
                    result.error,
                    hasContentChanges = false
                )
            )
        }
        // No list data counts as a successful empty sync, and local changes are not uploaded.
        val cloudDocs: List<DocumentPreview> = result.data ?: run {
            isSyncing = false
            return CloudResult.success(SyncResult())
        }
        return syncNotes(localDocumentInfos, cloudDocs, doumentStorage).also {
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
        // Throws if any cloud document has no id. With duplicate ids, the last entry wins.
        val cloudDocsById = cloudDocuments.associateBy { requireNotNull(it.documentId) }
        // Starts as every cloud document. Entries matched to a local document are removed below,
        // so what remains at the end is downloaded as new.
        val newNimbusDocs = cloudDocsById.toMutableMap()

        // building the sync stage
        //-------------------------------
        for (localDoc: DocumentSyncInfo in localDocumentInfos) {
            val localId: String? = localDoc.cloudId

            // A document that was never synced is uploaded as new.
            if (localId == null) {
                modifiedLocalDocs.add(localDoc)
            } else {
                // in case they are mapped to a local document we remove them
                newNimbusDocs.remove(localId)

                cloudDocsById[localId]?.let { nimbusDoc: DocumentPreview ->
                    if (localDoc.version != nimbusDoc.versionNumber) {
                        when {
                            localDoc.isModified -> {
                                // Both sides changed, so both copies are kept. The cloud version
                                // is downloaded as a new document and the local one is uploaded as
                                // a new one.
                                newNimbusDocs[localId] = nimbusDoc
                                modifiedLocalDocs.add(localDoc)
                            }
                            localDoc.isDeleted -> {
                                // Deleted locally while the cloud moved on: the newer cloud copy
                                // comes back as a new document.
                                newNimbusDocs[localId] = nimbusDoc
                            }
                            else -> {
                                // Only the cloud changed, so the local copy is overwritten with
                                // the cloud version.
                                modifiedExistingNimbusDocs.add(nimbusDoc)
                            }
                        }
                    } else {
                        when {
                            // Local edits based on the current cloud version are pushed as an
                            // update to that cloud document.
                            localDoc.isModified -> unchangedLocalDocs.add(localDoc)
                            // Deleted locally at the current cloud version, so the cloud copy is
                            // deleted too.
                            localDoc.isDeleted -> deletedExistingNimbusDocs.add(nimbusDoc)
                            else -> Unit
                        }
                    }
                }
                    // current version was not in nimbus documents
                    ?: if (localDoc.isModified) {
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
        // are skipped and earlier ones are not undone. The steps are those of the sibling files.
        uploadNewDocuments(modifiedLocalDocs, documentStorage).also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        uploadUpdatedDocuments(unchangedLocalDocs, documentStorage).also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }


        // Documents marked ignored are never deleted locally.
        deleteLocalDocs(deletedLocalDocs.filterNot {
            documentStorage.isIgnored(requireNotNull(it.localId))
        }, documentStorage).also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        coroutineScope { downloadNewCloudDocuments(this@CloudSynchronizationService, newNimbusDocs.values, documentStorage) }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        coroutineScope {
            with(DownloadUpdatedCloudDocuments(this@CloudSynchronizationService, localDocumentInfos, modifiedExistingNimbusDocs, documentStorage)) { downloadUpdatedCloudDocuments() }
        }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        coroutineScope { deleteCloudDocuments(this@CloudSynchronizationService, deletedExistingNimbusDocs, documentStorage) }.also {
            if (it.isSuccess) {
                result.add(requireNotNull(it.data))
            } else {
                return it
            }
        }

        // Combines the flags of all completed steps.
        return CloudResult.success(SyncResult(
                result.any { it.hasContentChanges },
                result.any { it.hasNonFatalErrors }
        ))
    }

    private suspend fun deleteLocalDocs(localDocsToDelete: List<DocumentSyncInfo>, documentStorage: DocumentStorage): CloudResult<SyncResult> {
        // Reports content changes even when the list is empty.
        documentStorage.deleteDocuments(localDocsToDelete)
        return CloudResult.success(
            SyncResult(
                hasContentChanges = true
            )
        )
    }
}
