/*
 * Runs one background cloud synchronization pass as a WorkManager coroutine worker: notes first,
 * then notebooks (groups), then tags. doWork drives the steps in that order and stops at the first
 * failed step, mapping its error to a published sync status and a worker result. Group and tag
 * membership is matched through each note's cloud id, so those steps work on notes reloaded after
 * the note step. Each local group or tag is paired with a server item by cloud id and classified
 * into a ChangeType, and the buckets are then applied as uploads, downloads and deletions.
 * MODIFIED and DELETED records in the sync status register carry pending local changes between
 * runs; they are cleared on success and kept or re-added on failure so a later run retries.
 */
package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.GroupsManager
import com.renreria.cloud.manager.TagsManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.numbuscloud.CloudStorage
import com.renreria.mate.numbuscloud.CloudSynchronizationService
import com.renreria.mate.numbuscloud.SyncRecord
import com.renreria.mate.numbuscloud.SyncStatusRegister
import com.renreria.mate.numbuscloud.models.DirectoryPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.persistence.NimbusCloudDatabaseManager
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.WLog
import com.renreria.mate.view.library.ImageGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * doWork is the entry point; the internal suspend methods can also be called on their own, and
 * each one moves its blocking work onto an IO or Default dispatcher.
 */
class NimbusCloudSyncWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Retry budget for unauthorized errors: runAttemptCount starts at 0, so runs with counts
         * 0, 1 and 2 return retry and the run with count 3 returns failure.
         */
        const val MAX_RUN_ATTEMPTS = 3
    }

    /**
     * Outcome of comparing one local group or tag with its server counterpart. NEW_LOCAL and
     * UPDATE_LOCAL push local state up, UPDATE_SERVER pulls server state down, DELETE_SERVER
     * removes the local item because the server no longer lists it, DELETE_LOCAL removes the
     * server item because a local DELETED record exists, and NO_CHANGE is skipped.
     */
    enum class ChangeType {
        NO_CHANGE,
        NEW_LOCAL,
        NEW_SERVER,
        UPDATE_LOCAL,
        UPDATE_SERVER,
        DELETE_LOCAL,
        DELETE_SERVER
    }

    private val log = WLog(this, true, false)

    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(appContext, MateConfiguration.cloudConfig)
    private val databaseManager: NimbusCloudDatabaseManager = NimbusCloudDatabaseManager.getInstance(appContext)
    private val cloudService: CloudSynchronizationService = databaseManager.cloudService
    private val groupsManager: GroupsManager = databaseManager.groupsManager
    private val tagsManager: TagsManager = databaseManager.tagsManager
    private val syncStatusRegister: SyncStatusRegister = databaseManager.syncStatusRegister
    private val cloudStorage: CloudStorage = cloudService.cloudStorage
    /**
     * Passed to cloudService.sync in syncNotes; its loadNotes supplies the local note list used by
     * every step.
     */
    internal val documentStorage = NimbusDocumentStorage(applicationContext, cloudManager, syncStatusRegister)
    private val metadataStorage = NimbusMetadataStorage(databaseManager)
    private val preferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(appContext)
    /**
     * Written only through updateSyncStatus, which publishes nothing while cloud sync is disabled
     * in the account preferences.
     */
    private val syncStatus = CloudSyncSchedulerImpl.getInstance(appContext).syncStatus
    /**
     * Set to true from the preview generation callback started after a first download.
     */
    private val previewsGenerated = CloudSyncSchedulerImpl.getInstance(appContext).previewsGenerated

    override suspend fun doWork(): Result {
        if (cloudService.isSyncing) {
            // a sync is already running, skip this invocation
            return Result.success()
        }

        updateSyncStatus(CloudSyncStatus.SYNCING)

        // synchronizing notes and its metadata
        val syncNotesResult = syncNotes()
        if (!syncNotesResult.isSuccess) {
            // If the failed result carries no error, the elvis returns getWorkerResult(null) at
            // once, which becomes an Unknown failure and leaves the status at SYNCING; otherwise
            // the error selects SYNC_DISABLED or SYNC_ERROR before returning.
            updateSyncStatus(syncNotesResult.error ?: return getWorkerResult(syncNotesResult.error))
            return getWorkerResult(syncNotesResult.error)
        }

        // synchronizing notebooks
        val notes = withContext(Dispatchers.IO) {
            // Loaded again after the note step so group and tag matching sees the notes as they
            // are after that sync, including their cloud ids.
            documentStorage.loadNotes()
        }
        val syncGroupsResult = syncGroups(notes)
        if (!syncGroupsResult.isSuccess) {
            updateSyncStatus(syncGroupsResult.error ?: return getWorkerResult(syncGroupsResult.error))
            return getWorkerResult(syncGroupsResult.error)
        }

        // synchronizing tags
        val syncTagsResult = syncTags(notes)
        if (!syncTagsResult.isSuccess) {
            updateSyncStatus(syncTagsResult.error ?: return getWorkerResult(syncTagsResult.error))
            return getWorkerResult(syncTagsResult.error)
        }

        // After a first download, preview generation starts and SYNCED is published from its
        // completion callback rather than at the end of this method.
        if (preferences.isInitDownload) {
            preferences.isInitDownload = false
            performImageGeneration()
        } else if (syncNotesResult.data?.hasContentChanges == true) {
            // The library reload is skipped while previews are still being generated.
            if (!ImageGenerator.isImageGenerationInProgress()) {
                DatabaseManager.getInstance(applicationContext).reloadLibrary()
            }
            groupsManager.invalidateGroups()
            tagsManager.invalidateTags()
        }

        // While image generation is running the status stays SYNCING here; the generation callback
        // publishes SYNCED when it finishes.
        if (!ImageGenerator.isImageGenerationInProgress()) {
            updateSyncStatus(CloudSyncStatus.SYNCED)
        }

        return Result.success()
    }

    /**
     * A connection timeout is shown as SYNC_DISABLED; every other error is shown as SYNC_ERROR.
     */
    private fun updateSyncStatus(cloudError: CloudError) {
        when (cloudError) {
            is CloudError.ConnectionTimedOut -> {
                updateSyncStatus(CloudSyncStatus.SYNC_DISABLED)
            }
            else -> {
                updateSyncStatus(CloudSyncStatus.SYNC_ERROR)
            }
        }
    }

    /**
     * Only an unauthorized server error is retried; for example runAttemptCount 1 gives retry and
     * 3 gives a failure carrying that error's output data. Every other error, and a null one,
     * becomes a failure carrying CloudError.Unknown data.
     */
    private fun getWorkerResult(error: CloudError?): Result {
        // The notes step wraps the error of its first call in CloudSyncError.
        val cloudError = (error as? CloudError.CloudSyncError)?.cause ?: error
        return when (cloudError) {
            is CloudError.ServerError.Unauthorized -> {
                return if (runAttemptCount < MAX_RUN_ATTEMPTS) {
                    //comment: worker will be put in a backoff state and re-invoked at an interval determined
                    //by the backoff criteria (by default exponential)
                    Result.retry()
                } else {
                    Result.failure(cloudError.toWorkerOutputData())
                }
            }
            else -> {
                Result.failure(CloudError.Unknown().toWorkerOutputData())
            }
        }
    }

    /**
     * Builds the local document list, including pending deletions, and passes it with
     * documentStorage to cloudService.sync; doWork reads hasContentChanges from the returned
     * result.
     */
    internal suspend fun syncNotes(): CloudResult<CloudSynchronizationService.SyncResult> = withContext(Dispatchers.IO) {
        val notes = documentStorage.loadNotes()
        val docsInfo = getLocalDocuments(notes)
        return@withContext cloudService.sync(docsInfo, documentStorage)
    }

    /**
     * Produces one DocumentSyncInfo per loaded note plus one per pending note deletion. The
     * modified-record lookup scans the record list once per note, so its cost grows with notes
     * times modified records.
     */
    internal suspend fun getLocalDocuments(notes: List<Note>): List<DocumentSyncInfo> = withContext(Dispatchers.Default) {
        val modifiedRecordsCloudIds = syncStatusRegister.getSyncRecords(SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
        val localDocuments = notes.map { doc: Note ->
            val modifiedRecord: SyncRecord? = modifiedRecordsCloudIds.firstOrNull { it.localId == doc.identifier }
            return@map if (modifiedRecord != null)
                doc.toDocInfo(modifiedRecord.timestamp)
            else
                doc.toDocInfo()
        }

        // Deleted notes are no longer in the loaded list, so they reach the sync only through
        // their DELETED records, carrying local id, cloud id and version.
        val deletedNoteRecords = syncStatusRegister.getSyncRecords(SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
        val deletedDocuments = deletedNoteRecords.map { note ->
            DocumentSyncInfo(localId = note.localId, cloudId = note.cloudId, version = note.version, isDeleted = true)
        }

        return@withContext localDocuments + deletedDocuments
    }

    /**
     * Preview generation reports back through this listener, which invalidates the caches,
     * publishes SYNCED and sets previewsGenerated.
     */
    private fun performImageGeneration() {
        ImageGenerator.startImageGeneration(applicationContext, object : ImageGenerator.OnPreviewGeneratedListener {
            override fun onPreviewGenerationFinished() {
                cloudManager.groupsManager.invalidateGroups()
                tagsManager.invalidateTags()
                updateSyncStatus(CloudSyncStatus.SYNCED)
                previewsGenerated.dispatchValue(true)
            }
        })
    }

    /**
     * Reads the account preferences on each call; while cloudSyncEnabled is false no status is
     * published, errors included.
     */
    private fun updateSyncStatus(status: CloudSyncStatus) {
        val preferences = Preferences.getInkspaceAccountPreferences(applicationContext)
        if (preferences.cloudSyncEnabled) {
            syncStatus.dispatchValue(status)
        }
    }

    /**
     * Reconciles the server directory listing fetched for "root" with the local groups. A failed
     * listing is returned unchanged and nothing is applied; otherwise all buckets are applied and
     * the listing result is returned even if individual group calls failed, since those groups are
     * picked up again on a later run.
     */
    internal suspend fun syncGroups(syncedNotes: List<Note>): CloudResult<GetDirectoryStatus> = withContext(Dispatchers.IO) {
        val cloudResult = cloudStorage.getDirectory("root", true)
        if (!cloudResult.isSuccess) return@withContext cloudResult

        val localGroups = groupsManager.groups
        val directoryStatus = cloudResult.data
        // Starts as every server group; each one matched to a local group is removed below,
        // leaving the groups that exist only on the server.
        val nimbusGroups = directoryStatus?.directories ?: listOf()
        val serverOnlyGroups = nimbusGroups.toMutableList()

        val newLocalGroups = mutableListOf<Group>()
        val updatedLocalGroups = mutableListOf<Group>()
        val deletedServerGroups = mutableListOf<Group>()
        val updatedServerGroups = mutableListOf<DirectoryPreview>()
        val deletedLocalGroups = mutableListOf<DirectoryPreview>()

        // A blank nimbusId becomes null before the lookup, so it never matches a server id and the
        // group is classified NEW_LOCAL.
        localGroups.forEach { localGroup ->
            val synchronizedServerGroup = nimbusGroups.find { it.id == localGroup.nimbusId.takeIf { !it.isNullOrEmpty() } }
            if (synchronizedServerGroup != null) {
                serverOnlyGroups.remove(synchronizedServerGroup)
            }
            when (getChangeType(localGroup, synchronizedServerGroup)) {
                ChangeType.NEW_LOCAL -> {
                    newLocalGroups.add(localGroup)
                }
                ChangeType.UPDATE_LOCAL -> {
                    updatedLocalGroups.add(localGroup)
                }
                ChangeType.UPDATE_SERVER -> {
                    // The !! holds because getChangeType returns UPDATE_SERVER and DELETE_LOCAL
                    // only after a server group was found.
                    updatedServerGroups.add(synchronizedServerGroup!!)
                }
                ChangeType.DELETE_LOCAL -> {
                    deletedLocalGroups.add(synchronizedServerGroup!!)
                }
                ChangeType.DELETE_SERVER -> {
                    deletedServerGroups.add(localGroup)
                }
                else -> {
                    // ignoring no changes
                }
            }
        }

        // Server groups whose id has a DELETED record are also queued for server deletion,
        // covering groups whose local copy is already gone and so never reached the loop above.
        val serverDeletedGroupIds = syncStatusRegister.getSyncRecords(SyncRecord.Type.GROUP, SyncRecord.Status.DELETED).map { it.cloudId }
        deletedLocalGroups.addAll(
                nimbusGroups.filter { serverDeletedGroupIds.contains(it.id) }
        )
        // Without this, a group deleted locally but still on the server would be downloaded again
        // as a new group.
        serverOnlyGroups.removeAll(deletedLocalGroups)

        // None of these steps returns a result that is checked here, so a failure inside one does
        // not stop the steps after it.
        uploadNewGroups(newLocalGroups, syncedNotes)
        uploadUpdatedGroups(updatedLocalGroups, nimbusGroups, syncedNotes)
        deletedLocalGroups(deletedServerGroups)
        downloadNewGroups(serverOnlyGroups, syncedNotes)
        downloadUpdatedGroups(updatedServerGroups, syncedNotes)
        deleteServerGroups(deletedLocalGroups)

        return@withContext cloudResult
    }

    /**
     * Checks run in order: no cloud id means never uploaded; a cloud id with no server match means
     * the server dropped it; a DELETED record for the local id means a pending deletion; otherwise
     * dates and the MODIFIED record decide.
     */
    private fun getChangeType(localGroup: Group, nimbusGroup: DirectoryPreview?): ChangeType {
        return when {
            localGroup.nimbusId.isNullOrEmpty() -> ChangeType.NEW_LOCAL
            nimbusGroup == null -> ChangeType.DELETE_SERVER
            isGroupDeleted(localGroup.identifier) -> ChangeType.DELETE_LOCAL
            else -> getChangeTypeForSyncedGroup(localGroup, nimbusGroup)
        }
    }

    private fun isGroupDeleted(groupId: String): Boolean {
        val deleteRecord = syncStatusRegister.getSyncRecord(groupId, SyncRecord.Type.GROUP, SyncRecord.Status.DELETED)
        return deleteRecord != null
    }

    /**
     * Compares the server date stored on the local group with the current server date, both parsed
     * to millis, and checks for a MODIFIED record.
     */
    private fun getChangeTypeForSyncedGroup(localGroup: Group, nimbusGroup: DirectoryPreview): ChangeType {
        val lastModifiedLocal = nimbusDateToMillis(localGroup.modifiedDateStr)
        val lastModifiedServer = nimbusDateToMillis(nimbusGroup.lastModified)
        val lastModifiedDateChanged = lastModifiedLocal != lastModifiedServer
        val groupRequiresSynchronization = isGroupModified(localGroup.identifier)

        return when {
            lastModifiedDateChanged && groupRequiresSynchronization -> {
                // Both sides changed, so the newer wins: with server 1500, a local
                // lastModifiedDate of 2000 uploads and 1000 downloads. An unparseable server date
                // counts as Long.MAX_VALUE, so the server wins.
                if (localGroup.lastModifiedDate > (lastModifiedServer ?: Long.MAX_VALUE))
                    ChangeType.UPDATE_LOCAL
                else
                    ChangeType.UPDATE_SERVER
            }
            lastModifiedDateChanged && !groupRequiresSynchronization -> {
                ChangeType.UPDATE_SERVER
            }
            !lastModifiedDateChanged && groupRequiresSynchronization -> {
                ChangeType.UPDATE_LOCAL
            }
            else -> {
                ChangeType.NO_CHANGE
            }
        }
    }

    private fun isGroupModified(groupId: String): Boolean {
        val modifiedRecord = syncStatusRegister.getSyncRecord(groupId, SyncRecord.Type.GROUP, SyncRecord.Status.MODIFIED)
        return modifiedRecord != null
    }

    /**
     * Creates each group on the server with all its documents and stores the returned status
     * locally. A failed call adds no record; the group keeps its missing cloud id and is
     * classified NEW_LOCAL again next run.
     */
    internal suspend fun uploadNewGroups(localGroups: List<Group>, syncedNotes: List<Note>) {
        localGroups.forEach { group: Group ->
            val groupInfo = group.toDirectorySyncInfo(syncedNotes = syncedNotes, updateDocuments = true)
            val result = cloudStorage.addDirectory(groupInfo, group.identifier)
            if (result.isSuccess) {
                result.data?.let { groupStatus ->
                    metadataStorage.updateGroup(group, groupStatus)
                }
            }
        }
    }

    internal suspend fun uploadUpdatedGroups(localGroups: List<Group>, nimbusGroups: List<DirectoryPreview>, syncedNotes: List<Note>) {
        localGroups.forEach { group: Group ->
            val groupId = requireNotNull(group.nimbusId)
            // The group was classified UPDATE_LOCAL only with a non-empty nimbusId, so
            // requireNotNull above holds. The MODIFIED record is dropped before the call and
            // re-added on failure, keeping a failed update pending.
            syncStatusRegister.removeSyncRecord(group.identifier, SyncRecord.Type.GROUP, SyncRecord.Status.MODIFIED)

            // The group was classified by matching this id in the same listing, so first finds it.
            val nimbusGroup = nimbusGroups.first { it.id == groupId }
            // Cloud ids of the synced notes in this group; notes without a cloud id drop out.
            val localDocs = syncedNotes.mapNotNull { note -> note.nimbusId.takeIf { group.documents.contains(note.identifier) } }
            val localFilenames = nimbusGroup.documents.map { it.documentId }
            // A full document update is sent only when membership differs: local [a, b] against
            // server [b, a] gives false, local [a] against server [a, c] gives true.
            val updateAllDocs = (localDocs.size != localFilenames.size) || localDocs.toSet() != localFilenames.toSet()
            val groupInfo = group.toDirectorySyncInfo(syncedNotes = syncedNotes, updateDocuments = updateAllDocs)

            //in case of failure, the next attempted update will compare the arrays of local file names and remote file names
            val result = cloudStorage.updateDirectory(groupId, groupInfo)
            if (result.isSuccess) {
                result.data?.let { groupStatus ->
                    metadataStorage.updateGroup(group, groupStatus)
                }
            } else {
                val syncRecord = SyncRecord(localId = group.identifier, cloudId = groupId)
                syncStatusRegister.addSyncRecord(syncRecord, SyncRecord.Type.GROUP, SyncRecord.Status.MODIFIED)
            }
        }
    }

    /**
     * Removes the local groups the server no longer lists, then clears any DELETED records for
     * their local ids in one call.
     */
    private fun deletedLocalGroups(deletedServerGroups: List<Group>) {
        val groupIds = mutableListOf<String>()
        deletedServerGroups.forEach {
            groupIds.add(it.identifier)
            groupsManager.deleteGroup(it)
        }
        syncStatusRegister.removeSyncRecords(groupIds, SyncRecord.Type.GROUP, SyncRecord.Status.DELETED)
    }

    /**
     * Creates a local group for each server-only directory, storing its cloud id and server date
     * so the next comparison sees no date change, and adds the local notes whose cloud id is
     * listed; server documents with no matching local note are left out.
     */
    private fun downloadNewGroups(serverGroups: List<DirectoryPreview>, syncedNotes: List<Note>) {
        serverGroups.forEach {
            val group = groupsManager.createGroup(it.label)
            group.nimbusId = it.id
            group.modifiedDateStr = it.lastModified
            val serverDocumentsIds = it.documents.map { it.documentId }
            val localDocIds = syncedNotes.filter { it.nimbusId in serverDocumentsIds }.map { it.identifier }
            group.addDocumentIds(localDocIds)
            groupsManager.saveGroup(group)
        }
    }

    /**
     * Rewrites the name, date and membership of the local group with the same cloud id; a server
     * group with no local match is skipped.
     */
    private fun downloadUpdatedGroups(updatedServerGroups: List<DirectoryPreview>, syncedNotes: List<Note>) {
        updatedServerGroups.forEach {
            val group = groupsManager.findGroupByNimbusId(it.id)
            if (group != null) {
                val serverFilenames = it.documents.map { it.documentId }
                val docIdsForGroup = syncedNotes.filter { it.nimbusId != null && it.nimbusId in serverFilenames }.map { it.identifier }
                // Membership is diffed, so local [n1, n2] against server-derived [n2, n3] removes
                // n1 and adds n3.
                val docIdsToAdd = docIdsForGroup.minus(group.documents)
                val docIdsToRemove = group.documents.minus(docIdsForGroup)
                group.removeDocumentIds(docIdsToRemove)
                group.addDocumentIds(docIdsToAdd)
                group.name = it.label
                group.modifiedDateStr = it.lastModified
                groupsManager.saveGroup(group)
            }
        }
    }

    /**
     * Deletes each group on the server in three steps: list its documents, remove them from the
     * directory, then delete the directory. A failure at any step moves on to the next group and
     * leaves the DELETED record, so the deletion is retried next run.
     */
    internal suspend fun deleteServerGroups(groupsToDelete: List<DirectoryPreview>) {
        groupsToDelete.forEach { group ->
            val fileNamesRequest = cloudStorage.getDirectory(group.id)
            if (!fileNamesRequest.isSuccess) {
                return@forEach
            }
            // An empty document list becomes null so the removal call is skipped.
            val filenames = fileNamesRequest.data?.documents?.map { it.documentId }?.takeIf { it.isNotEmpty() }
            if (filenames != null) {
                val removeRequest = cloudStorage.removeDocumentsFromGroup(group.id, filenames)
                if (!removeRequest.isSuccess) {
                    return@forEach
                }
            }
            val deleteRequest = cloudStorage.deleteDirectory(group.id)
            if (deleteRequest.isSuccess) {
                // Cleared by cloud id because groups queued from DELETED records may have no local
                // group left.
                syncStatusRegister.removeSyncRecordWithCloudId(group.id, SyncRecord.Type.GROUP, SyncRecord.Status.DELETED)
            }
        }
    }

    /**
     * Applies the same reconciliation as syncGroups to tags, which the server returns as one flat
     * list.
     */
    internal suspend fun syncTags(syncedNotes: List<Note>): CloudResult<List<TagStatus>> = withContext(Dispatchers.IO) {
        val cloudResult = cloudStorage.getTags()
        if (!cloudResult.isSuccess) return@withContext cloudResult

        val nimbusTags = cloudResult.data ?: mutableListOf()
        val localTags = tagsManager.tags
        val serverOnlyTags = nimbusTags.toMutableList()

        val newLocalTags = mutableListOf<Tag>()
        val updatedLocalTags = mutableListOf<Tag>()
        val deletedServerTags = mutableListOf<Tag>()
        val updatedServerTags = mutableListOf<TagStatus>()
        val deletedLocalTags = mutableListOf<TagStatus>()

        // As with groups, a blank nimbusId never matches, so the tag is classified NEW_LOCAL.
        localTags.forEach { localTag ->
            val synchronizedServerTag = nimbusTags.find { it.id == localTag.nimbusId.takeIf { !it.isNullOrEmpty() } }
            if (synchronizedServerTag != null) {
                serverOnlyTags.remove(synchronizedServerTag)
            }
            when (getChangeType(localTag, synchronizedServerTag)) {
                ChangeType.NEW_LOCAL -> {
                    newLocalTags.add(localTag)
                }
                ChangeType.UPDATE_LOCAL -> {
                    updatedLocalTags.add(localTag)
                }
                ChangeType.UPDATE_SERVER -> {
                    updatedServerTags.add(synchronizedServerTag!!)
                }
                ChangeType.DELETE_LOCAL -> {
                    deletedLocalTags.add(synchronizedServerTag!!)
                }
                ChangeType.DELETE_SERVER -> {
                    deletedServerTags.add(localTag)
                }
                else -> {
                    // ignoring no changes
                }
            }
        }

        //remove tags that were synchronized for deletion
        val serverDeletedTagIds = syncStatusRegister.getSyncRecords(SyncRecord.Type.TAG, SyncRecord.Status.DELETED).map { it.cloudId }
        deletedLocalTags.addAll(
                nimbusTags.filter { serverDeletedTagIds.contains(it.id) }
        )
        // Keeps tags deleted locally but still on the server from being downloaded again.
        serverOnlyTags.removeAll(deletedLocalTags)

        uploadNewTags(newLocalTags, syncedNotes)
        uploadUpdatedTags(updatedLocalTags, nimbusTags, syncedNotes)
        deletedLocalTags(deletedServerTags)
        downloadNewTags(serverOnlyTags, syncedNotes)
        downloadUpdatedTags(updatedServerTags, syncedNotes)
        deleteServerTags(deletedLocalTags)

        return@withContext cloudResult
    }

    /**
     * Same check order as the group version: no cloud id, no server match, a DELETED record, then
     * dates.
     */
    private fun getChangeType(localTag: Tag, nimbusTag: TagStatus?): ChangeType {
        return when {
            localTag.nimbusId.isNullOrEmpty() -> ChangeType.NEW_LOCAL
            nimbusTag == null -> ChangeType.DELETE_SERVER
            isTagDeleted(localTag.identifier) -> ChangeType.DELETE_LOCAL
            else -> getChangeTypeForSyncedTag(localTag, nimbusTag)
        }
    }

    private fun isTagDeleted(localId: String): Boolean {
        val deleteRecord = syncStatusRegister.getSyncRecord(localId, SyncRecord.Type.TAG, SyncRecord.Status.DELETED)
        return deleteRecord != null
    }

    /**
     * Same decision as for groups: with both sides changed and a MODIFIED record, the later of the
     * local lastModifiedDate and the server millis wins.
     */
    private fun getChangeTypeForSyncedTag(localTag: Tag, nimbusTag: TagStatus): ChangeType {
        val lastModifiedLocal = nimbusDateToMillis(localTag.modifiedDateStr)
        val lastModifiedServer = nimbusDateToMillis(nimbusTag.lastModified)
        val lastModifiedDateChanged = lastModifiedLocal != lastModifiedServer
        val tagRequiresSynchronization = isTagModified(localTag.identifier)

        return when {
            lastModifiedDateChanged && tagRequiresSynchronization -> {
                if (localTag.lastModifiedDate > (lastModifiedServer ?: Long.MAX_VALUE))
                    ChangeType.UPDATE_LOCAL
                else
                    ChangeType.UPDATE_SERVER
            }
            lastModifiedDateChanged && !tagRequiresSynchronization -> {
                ChangeType.UPDATE_SERVER
            }
            !lastModifiedDateChanged && tagRequiresSynchronization -> {
                ChangeType.UPDATE_LOCAL
            }
            else -> {
                ChangeType.NO_CHANGE
            }
        }
    }

    private fun isTagModified(localId: String): Boolean {
        val modifiedRecord = syncStatusRegister.getSyncRecord(localId, SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
        return modifiedRecord != null
    }

    /**
     * Deletes each tag on the server and clears its DELETED record by cloud id only on success, so
     * failed deletions are retried next run.
     */
    internal suspend fun deleteServerTags(tags: List<TagStatus>) {
        tags.forEach {
            val cloudResult = cloudStorage.deleteTag(it.id)
            if (cloudResult.isSuccess) {
                syncStatusRegister.removeSyncRecordWithCloudId(it.id, SyncRecord.Type.TAG, SyncRecord.Status.DELETED)
            }
        }
    }

    /**
     * Applies the server name, date and membership to the local tag with the same cloud id; tags
     * with no local match are skipped.
     */
    private fun downloadUpdatedTags(updatedServerTags: List<TagStatus>, syncedNotes: List<Note>) {
        updatedServerTags.forEach { tagStatus ->
            val localTag = tagsManager.findTagByNimbusId(tagStatus.id)
            if (localTag != null) {
                val localDocIds = syncedNotes.filter { tagStatus.documents.contains(it.nimbusId) }.map { it.identifier }
                val docIdsToAdd = localDocIds.minus(localTag.documents)
                val docIdsToRemove = localTag.documents.minus(localDocIds)
                localTag.removeDocumentIds(docIdsToRemove)
                localTag.addDocumentIds(docIdsToAdd)
                localTag.nimbusId = tagStatus.id
                localTag.modifiedDateStr = tagStatus.lastModified
                localTag.name = tagStatus.label
                tagsManager.saveTag(localTag)
            }
        }
    }

    /**
     * Creates a local tag for each server-only tag, storing its cloud id and server date and
     * adding the local notes whose cloud id the server lists.
     */
    private fun downloadNewTags(serverTags: List<TagStatus>, syncedNotes: List<Note>) {
        serverTags.forEach { tagStatus ->
            val localTag = tagsManager.createTag(tagStatus.label)
            localTag.nimbusId = tagStatus.id
            localTag.modifiedDateStr = tagStatus.lastModified
            val localDocIds = syncedNotes.filter { tagStatus.documents.contains(it.nimbusId) }.map { it.identifier }
            localTag.addDocumentIds(localDocIds)
            tagsManager.saveTag(localTag)
        }
    }

    /**
     * Removes the local tags the server no longer lists, then clears any DELETED records for their
     * local ids.
     */
    private fun deletedLocalTags(deletedServerTags: List<Tag>) {
        val tagIds = mutableListOf<String>()
        deletedServerTags.forEach {
            tagIds.add(it.identifier)
            tagsManager.deleteTag(it)
        }
        syncStatusRegister.removeSyncRecords(tagIds, SyncRecord.Type.TAG, SyncRecord.Status.DELETED)
    }

    /**
     * Uploads each new tag with its documents and stores the returned status; a failure adds no
     * record and the tag stays NEW_LOCAL for the next run.
     */
    internal suspend fun uploadNewTags(localTags: List<Tag>, syncedNotes: List<Note>) {
        localTags.forEach { localTag: Tag ->
            val tagInfo = localTag.toTagSyncInfo(syncedNotes = syncedNotes)
            val result = cloudStorage.addTag(tagInfo)
            if (result.isSuccess) {
                result.data?.let { tagStatus ->
                    metadataStorage.updateTag(localTag, tagStatus)
                }
            }
        }
    }

    internal suspend fun uploadUpdatedTags(localTags: List<Tag>, nimbusTags: List<TagStatus>, syncedNotes: List<Note>) {
        localTags.forEach { localTag: Tag ->
            val cloudId = requireNotNull(localTag.nimbusId)
            // The MODIFIED record is re-added below only when a rename or a document add or remove fails.
            syncStatusRegister.removeSyncRecord(localTag.identifier, SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
            var hasFailedSyncOperations = false

            // The tag was classified by matching this id in the same list, so first finds it.
            val nimbusTag = nimbusTags.first { it.id == cloudId }
            // Renamed only when the local name differs from the server label.
            if (!localTag.name.equals(nimbusTag.label)) {
                val result = cloudStorage.updateTagName(cloudId, requireNotNull(localTag.name))
                if (result.isSuccess) {
                    result.data?.let { tagStatus ->
                        metadataStorage.updateTag(localTag, tagStatus)
                    }
                } else {
                    hasFailedSyncOperations = true
                }
            }

            val localIds = syncedNotes.mapNotNull { note -> note.nimbusId.takeIf { localTag.documents.contains(note.identifier) } }
            val allNimbusIds = syncedNotes.mapNotNull { it.nimbusId }
            // Server ids are limited to notes present locally, so documents this device lacks are
            // never removed. Example: local [a], server [a, x] with x unknown locally gives
            // nothing to add or remove; with x present locally but untagged, x is removed.
            val serverIdsForTag = nimbusTag.documents.intersect(allNimbusIds).toList()
            val idsToAdd = localIds.minus(serverIdsForTag)
            val idsToRemove = serverIdsForTag.minus(localIds)

            if (idsToAdd.isNotEmpty()) {
                val result = cloudStorage.addDocumentsToTag(cloudId, idsToAdd)
                if (result.isSuccess) {
                    result.data?.let { tagStatus ->
                        metadataStorage.updateTag(localTag, tagStatus)
                    }
                } else {
                    hasFailedSyncOperations = true
                }
            }

            if (idsToRemove.isNotEmpty()) {
                val result = cloudStorage.removeDocumentsFromTag(cloudId, idsToRemove)
                if (result.isSuccess) {
                    result.data?.let { tagStatus ->
                        metadataStorage.updateTag(localTag, tagStatus)
                    }
                } else {
                    hasFailedSyncOperations = true
                }
            }

            // One record covers all failed steps; the next run compares name and membership again,
            // so steps that already succeeded find nothing left to do.
            if (hasFailedSyncOperations) {
                val syncRecord = SyncRecord(localId = localTag.identifier, cloudId = cloudId)
                syncStatusRegister.addSyncRecord(syncRecord, SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
            }
        }
    }

    /**
     * Values ending in 'Z' are parsed as ISO instants keeping milliseconds; other values as offset
     * date-times reduced to whole seconds, so 12:00:00.750+01:00 yields a multiple of 1000. Any
     * parse exception is logged and yields null, and two null results compare equal, so the date
     * counts as unchanged.
     */
    private fun nimbusDateToMillis(dateString: String?): Long? {
        return try {
            if (dateString?.endsWith('Z') == true) {
                Instant.from(DateTimeFormatter.ISO_INSTANT.parse(dateString)).toEpochMilli()
            } else {
                OffsetDateTime.parse(dateString).toEpochSecond() * 1000
            }
        } catch (e: Exception) {
            log.e("Failed to parse date $dateString", e)
            null
        }
    }
}
