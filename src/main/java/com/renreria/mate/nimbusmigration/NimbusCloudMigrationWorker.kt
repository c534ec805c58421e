/*
 * Moves a signed-in user's locally stored notes, groups and tags into Nimbus cloud storage as a
 * WorkManager coroutine worker. doWork checks preconditions, then startMigration runs fixed steps
 * in order: fetch migration records, run a one-time diff sync (first duplicating locally changed
 * migrated notes), create tags from local notes, reconcile notes, then groups, then tags. Every
 * step reports into one shared MigrationProgress whose weighted stages 1 to 6 are published as
 * worker progress data. Failures go through getWorkerResult, which chooses retry or failure and
 * uploads an error log in the background. Per-user preferences record whether the diff sync
 * finished and keep an original-to-duplicate note id map, so a retried run reuses earlier
 * duplicates instead of making new ones.
 */
package com.renreria.mate.nimbusmigration

import android.content.Context
import android.util.Base64
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.gson.GsonBuilder
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.cloud.manager.TagsManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Payload
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.sync.NimbusDocumentStorage
import com.renreria.mate.cloud.sync.NimbusMetadataStorage
import com.renreria.mate.cloud.sync.toDirectorySyncInfo
import com.renreria.mate.cloud.sync.toTagSyncInfo
import com.renreria.mate.cloud.sync.toWorkerOutputData
import com.renreria.mate.numbuscloud.SyncRecord
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.MigrationRecord
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.persistence.NimbusCloudDatabaseManager
import com.renreria.mate.persistence.StorageException
import com.renreria.mate.persistence.getSyncRecord
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.WLog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fields are built in the constructor, so a failing getMigrationProgress stops the worker before
 * doWork runs.
 */
class NimbusCloudMigrationWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Key of the progress value published in getMigrationProgress; the value is whatever
         * MigrationProgress hands to its callback.
         */
        const val DATA_KEY_MIGRATION_PROGRESS = "progress"

        /**
         * Interval handed to startProgressTimer, used only for stage 2 while the diff sync runs.
         */
        private const val DIFF_SYNC_PROGRESS_UPDATE_INTERVAL = 2000L
        /**
         * Counted down after the first diff sync pass, so a run allows at most 11 passes: the
         * first plus 10 retries, each after a CloudSyncError.
         */
        private const val MAX_DIFF_SYNC_RETRIES = 10
        /**
         * WorkManager's runAttemptCount starts at 0, so an Unauthorized error gets a retry on runs
         * 0, 1 and 2 and becomes a failure on run 3.
         */
        private const val MAX_WORKER_RUN_ATTEMPTS = 3

        private const val BATCH_SIZE = 35

        /**
         * These codes go only into the errorCode of cloudStorage.logMigrationError; the worker's
         * output data comes from the CloudError, not from these codes.
         */
        private const val MIGRATION_ERROR_SYNC_IN_PROGRESS = 7000
        private const val MIGRATION_ERROR_NO_USER = 7001
        private const val MIGRATION_ERROR_DIFF_SYNC_FAILED = 7100
        private const val MIGRATION_ERROR_DIFF_SYNC_ATTEMPTS_EXHAUSTED = 7102
        private const val MIGRATION_ERROR_NIMBUS_REQUEST_FAILED = 7200
        private const val MIGRATION_ERROR_UNHANDLED_EXCEPTION = 7600
        private const val MIGRATION_ERROR_UNKNOWN = 7777

        /**
         * Records are matched on both type and status, so a record with any other status is
         * treated as not migrated.
         */
        private const val MIGRATION_RECORD_STATUS_MIGRATED = "migrated"
        private const val MIGRATION_RECORD_TYPE_DOC = "document"
        private const val MIGRATION_RECORD_TYPE_GROUP = "group"
    }

    internal val log = WLog(this, true, false)

    /**
     * Internal, like documentStorage, cloudStorage, gson and getWorkerResult; the download and
     * upload helpers in migrateNotes receive the worker itself.
     */
    internal val cloudManager = RenreriaCloud.getCloudManager(appContext, MateConfiguration.cloudConfig)
    private val cloudService = NimbusCloudDatabaseManager.getInstance(appContext).cloudService
    private val syncStatusRegister = NimbusCloudDatabaseManager.getInstance(appContext).syncStatusRegister

    private val diffSync = DiffSync(applicationContext)
    internal val documentStorage = NimbusDocumentStorage(applicationContext, cloudManager, syncStatusRegister)
    private val metadataStorage = NimbusMetadataStorage(NimbusCloudDatabaseManager.getInstance(appContext))
    internal val cloudStorage = cloudService.cloudStorage

    private val preferences = Preferences.getInkspaceAccountPreferences(appContext)
    /**
     * Built during construction, so an unknown progress type in preferences throws
     * IllegalStateException here, before doWork.
     */
    private val migrationProgress: MigrationProgress = getMigrationProgress()

    internal val gson = GsonBuilder().create()
    /**
     * SupervisorJob keeps one failed error upload from cancelling the others, and the scope is not
     * tied to doWork, so uploads may still run after the worker returns.
     */
    private val loggingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Both precondition checks run before switching to Dispatchers.IO, and each returns a failure
     * with no CloudError, so the output data carries CloudError.Unknown.
     */
    override suspend fun doWork(): Result {
        log.w("START MIGRATION WORKER $id / run attempt: $runAttemptCount")
        if (cloudService.isSyncing) {
            return getWorkerResult(
                cloudError = null,
                code = MIGRATION_ERROR_SYNC_IN_PROGRESS,
                message = "Cloud service sync in progress, cannot perform migration!"
            )
        } else if (!NimbusAuthenticator.hasLoggedUser) {
            return getWorkerResult(
                cloudError = null,
                code = MIGRATION_ERROR_NO_USER,
                message = "Attempt to start migration without logged-in Nimbus user!"
            )
        }
        return withContext(Dispatchers.IO) {
            try {
                // A null userId throws IllegalArgumentException, which the catch below reports as
                // MIGRATION_ERROR_UNHANDLED_EXCEPTION.
                val userId = requireNotNull(NimbusAuthenticator.userId)
                val result = startMigration(userId)
                // Progress state is cleared only on success; a retry or failure result leaves it
                // untouched.
                if (result is Result.Success) {
                    migrationProgress.clearProgressState()
                }
                result
            } catch (e: Exception) {
                // Any exception from the migration steps, including ClassCastException or Gson
                // parse errors, becomes a plain failure here and never a retry.
                getWorkerResult(
                    cloudError = null,
                    code = MIGRATION_ERROR_UNHANDLED_EXCEPTION,
                    message = "Unexpected error: ${e.message}!",
                    throwable = e
                )
            } finally {
                // Runs on every exit path, so a timer started for stage 2 is stopped even when
                // startMigration returns early.
                migrationProgress.stopProgressTimer()
            }
        }
    }

    /**
     * Unauthorized errors give retry or failure without an error log upload. Every other case
     * returns failure, and the error is logged unless it is a connection timeout. Example:
     * cloudError = null, code = null, message = null logs MIGRATION_ERROR_UNKNOWN with "Unknown
     * error" and returns CloudError.Unknown output data.
     */
    internal fun getWorkerResult(
        cloudError: CloudError? = null,
        code: Int? = null,
        message: String? = null,
        throwable: Throwable? = null
    ): Result =
        if (cloudError is CloudError.ServerError.Unauthorized) {
            if (runAttemptCount < MAX_WORKER_RUN_ATTEMPTS) {
                Result.retry()
            } else {
                Result.failure(cloudError.toWorkerOutputData())
            }
        } else {
            if (cloudError !is CloudError.ConnectionTimedOut) {
                // Fire-and-forget: the Result below is returned without waiting for the log
                // upload.
                loggingScope.launch {
                    // The stack trace is Base64-encoded on one line with NO_WRAP; with no
                    // throwable the outer let still runs and sends a null stackTrace.
                    throwable?.let {
                        Base64.encodeToString(it.stackTraceToString().toByteArray(), Base64.NO_WRAP)
                    }.let {
                        cloudStorage.logMigrationError(
                            errorCode = code ?: MIGRATION_ERROR_UNKNOWN,
                            description = message ?: "Unknown error",
                            stackTrace = it
                        )
                    }
                }
            }
            Result.failure((cloudError ?: CloudError.Unknown()).toWorkerOutputData())
        }

    /**
     * Both weight lists sum to 100 across stages 1 to 6. Type UPDATE gives stage 4 (note content)
     * 60, while types NOT_SET and LOGIN split stages 3 and 4 evenly.
     */
    private fun getMigrationProgress(): MigrationProgress {
        val stages = when (preferences.nimbusMigrationProgressType) {
            InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_UPDATE -> {
                listOf(
                    MigrationProgress.Stage(1, weight = 1),
                    MigrationProgress.Stage(2, weight = 6),
                    MigrationProgress.Stage(3, weight = 23),
                    MigrationProgress.Stage(4, weight = 60),
                    MigrationProgress.Stage(5, weight = 5),
                    MigrationProgress.Stage(6, weight = 5),
                )
            }
            InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_NOT_SET,
            InkSpaceAccountPreferences.NIMBUS_MIGRATION_PROGRESS_TYPE_LOGIN -> {
                listOf(
                    MigrationProgress.Stage(1, weight = 1),
                    MigrationProgress.Stage(2, weight = 19),
                    MigrationProgress.Stage(3, weight = 35),
                    MigrationProgress.Stage(4, weight = 35),
                    MigrationProgress.Stage(5, weight = 5),
                    MigrationProgress.Stage(6, weight = 5),
                )
            }
            else -> {
                throw IllegalStateException(
                    "Could not determine migration progress type for progress type : " +
                            preferences.nimbusMigrationProgressType
                )
            }
        }

        // Each progress value is wrapped in Data under DATA_KEY_MIGRATION_PROGRESS; the Future
        // from setProgressAsync is not awaited.
        return MigrationProgress(preferences, stages) {
            val progressData: Data = workDataOf(DATA_KEY_MIGRATION_PROGRESS to it)
            setProgressAsync(progressData)
        }
    }

    /**
     * Each step after the diff sync runs only if the step before it returned Result.Success. Notes
     * go first so the reloaded notes carry nimbusIds when groups and tags are matched against the
     * cloud.
     */
    private suspend fun startMigration(userId: String): Result {
        val migrationRecordsResult = cloudStorage.getMigrationRecords()

        // Stage 1 is marked done before the records result is checked, so a failed request still
        // advances progress.
        migrationProgress.setProgress(1)

        if (!migrationRecordsResult.isSuccess) {
            return getWorkerResult(
                cloudError = migrationRecordsResult.error,
                code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                message = "Could not get migration records!"
            )
        }

        // A successful response with null data counts as no records, so every note and group is
        // treated as not migrated.
        val migrationRecords = migrationRecordsResult.data ?: emptyList()
        val migratedDocRecords = migrationRecords.filter { it.type == MIGRATION_RECORD_TYPE_DOC && it.status == MIGRATION_RECORD_STATUS_MIGRATED }
        val migratedGroupRecords = migrationRecords.filter { it.type == MIGRATION_RECORD_TYPE_GROUP && it.status == MIGRATION_RECORD_STATUS_MIGRATED }

        // Starts from the duplicate map saved by an earlier run, if any, so a retry sees the
        // duplicates already made.
        val userDiffSyncDuplicates = mutableMapOf<String, String>().apply {
            putAll(preferences.getUserDiffSyncDuplicates(userId))
        }
        // Skipped once the user is marked complete, so a retry after a later step failed does not
        // diff sync again.
        if (!preferences.isUserDiffSyncOnMigrationCompleted(userId)) {
            migrationProgress.startProgressTimer(2, DIFF_SYNC_PROGRESS_UPDATE_INTERVAL)

            val localNotes = documentStorage.loadNotesMap()
            val changedIds = cloudManager.changedDocumentIds
            // A changed id is kept only if some migrated doc record has it as legacyId and the
            // local note exists with a null nimbusId. Example: changed ids [A, B], only A migrated
            // and local A has no nimbusId, so only A is duplicated.
            val changedNotes = changedIds.mapNotNull { changedId ->
                // duplicate only migrated notes that are being changed
                if (migratedDocRecords.any { docMigRecord -> docMigRecord.legacyId == changedId }) {
                    log.d("Document $changedId will be duplicated!")
                    localNotes[changedId]?.takeIf { it.nimbusId == null }
                } else {
                    // not a migrated document, nothing to duplicate
                    null
                }
            }

            // Duplicates are made only when no map was saved before; on a retry the saved map is
            // reused and changedNotes is ignored.
            if (changedNotes.isNotEmpty() && userDiffSyncDuplicates.isEmpty()) {
                val duplicates = duplicateChangedNotes(changedNotes)
                userDiffSyncDuplicates.putAll(duplicates)

                // store in prefs to keep idempotent and not create duplicates if retry occurs
                preferences.setUserDiffSyncDuplicates(
                    userId,
                    userDiffSyncDuplicates
                )
            }

            // The legacy ids of all migrated documents are passed to setMigrated before the diff
            // sync starts.
            val migratedPayloads = migratedDocRecords.map { it.legacyId }.map { Payload(it) }
            log.d("Ignored migrated: ${migratedPayloads.joinToString(transform = StartMigrationPayloadMapper)}")
            cloudManager.setMigrated(migratedPayloads)

            log.w("Starting diff sync, start change count: ${cloudManager.changedDocumentIds.size}")
            // A success ends the loop. A CloudSyncError runs another pass while retries remain and
            // fails with ATTEMPTS_EXHAUSTED once they are used up. Any other error fails at once
            // with DIFF_SYNC_FAILED.
            var currentRetryAttempt = MAX_DIFF_SYNC_RETRIES
            var diffSyncResult = diffSync.sync()
            while (true) {
                log.w("Finished diff sync pass, change count: ${cloudManager.changedDocumentIds.size}")
                if (diffSyncResult.isSuccess) {
                    migrationProgress.setProgress(2)
                    break
                } else if (diffSyncResult.error is CloudError.CloudSyncError && currentRetryAttempt > 0) {
                    log.w("do another round...")
                    currentRetryAttempt--
                    diffSyncResult = diffSync.sync()
                    continue
                } else if (diffSyncResult.error is CloudError.CloudSyncError) {
                    log.w("do another round...")
                    log.e("Diff sync failed! Retries exhausted and still has changes!")
                    // cloudError is null here, so the output data carries CloudError.Unknown, not
                    // the CloudSyncError.
                    return getWorkerResult(
                        cloudError = null,
                        code = MIGRATION_ERROR_DIFF_SYNC_ATTEMPTS_EXHAUSTED,
                        message = "Diff sync attempts exhausted!"
                    )
                } else {
                    log.e("Diff sync failed! error: ${diffSyncResult.error}")
                    return getWorkerResult(
                        cloudError = diffSyncResult.error,
                        code = MIGRATION_ERROR_DIFF_SYNC_FAILED,
                        message = "Diff sync failed!"
                    )
                }
            }
        }
        // Reached after a successful diff sync or when it was already done; this flag is what
        // makes later retries skip the block above.
        preferences.setUserUserDiffSyncOnMigrationCompleted(userId)

        // Loaded again here because the earlier map exists only inside the diff sync block, and
        // duplication and diff sync may have changed storage.
        val localNotes = documentStorage.loadNotesMap()

        // drop the tags and groups currently held by the managers
        resetTagAndGroups()
        // Runs after the managers are disposed, so it reads tagsManager fresh; its Boolean return
        // is not used.
        migrateToNimbusTags(localNotes.values)

        var result = migrateNotes(migratedDocRecords, localNotes)
        if (result !is Result.Success) {
            return result
        }

        // Reloaded after migrateNotes so that downloaded notes and new nimbusIds are visible to
        // the group and tag matching.
        val migratedNotes = documentStorage.loadNotes()
        result = migrateGroups(migratedGroupRecords, migratedNotes, userDiffSyncDuplicates)
        if (result !is Result.Success) {
            return result
        }

        result = migrateTags(migratedNotes, userDiffSyncDuplicates)
        if (result !is Result.Success) {
            return result
        }

        // The saved duplicate map is cleared only after notes, groups and tags all succeeded; an
        // earlier return keeps it for the next run.
        preferences.setUserDiffSyncDuplicates(userId, null)
        return Result.success()
    }

    /**
     * Copies each changed note into a new note with the same content, saves it, and maps the
     * original legacy id to the duplicate's id. It then adds each duplicate to every group that
     * holds its original and saves all groups. Notes whose save fails with StorageException are
     * left out of the map.
     */
    private suspend fun duplicateChangedNotes(locallyChangedNotes: List<Note>): Map<String, String> {
        val removeTagDuplicateMap = locallyChangedNotes
            .mapNotNull { changedNote ->
                val note = cloudManager.loadFullDocument(changedNote) as Note
                val duplicated = Note(note.creationDate, note.orientation, note.widthDP, note.heightDP, note.appStream).apply {
                    templateId = note.templateId
                    isTemplateFlipped = note.isTemplateFlipped
                    language = note.language

                    note.title?.let { title = it }
                    creationDate = note.creationDate
                    lastModifiedDate = note.lastModifiedDate
                    // Each layer is rebuilt with the duplicate as its owner, keeping the original
                    // strokes and creation date.
                    layers = note.layers.map { originLayer ->
                        Layer(
                            this@apply,
                            originLayer.strokes,
                            originLayer.creationDate
                        )
                    }
                }

                try {
                    // Tags come from the changed note passed in, not from the fully loaded copy.
                    changedNote.tags.forEach {
                        duplicated.addTag(it)
                    }

                    // Suspends until SaveNoteListener resumes the continuation; a null result
                    // falls back to the local duplicate object, and a resumed exception reaches
                    // the StorageException catch.
                    val duplicateSuccess = suspendCoroutine<Note?> { continuation ->
                        cloudManager.add(duplicated, SaveNoteListener(continuation))
                    } ?: duplicated
                    log.d("duplicateChangedNotes() note ${changedNote.identifier} duplicated!")
                    // Thumbnails are invalidated for the id of the saved note, so stale cached
                    // images are not shown for it.
                    RasterCacheUtils.invalidateThumbs(applicationContext, duplicateSuccess.identifier)

                    // original legacy id to duplicate legacy id
                    changedNote.identifier to duplicated.identifier
                } catch (e: StorageException) {
                    log.e("duplicateChangedNotes() note duplication failed!", e)
                    null
                }
            }
            .toMap()

        // legacy group outcome: original contains attached duplicate and should be migrated to nimbus with it too
        cloudManager.groupsManager.groups.forEach { originGroup ->
            removeTagDuplicateMap.entries
                .mapNotNull { (origId, duplicateId) ->
                    duplicateId.takeIf { _ -> originGroup.documents.contains(origId) }
                }
                .also {
                    // Example: a group holding original A with map {A to A2} gets A2 added; groups
                    // holding no original are left unchanged.
                    if (it.isNotEmpty()) {
                        log.w("duplicateChangedNotes() add duplicate $it to group  ${originGroup.name} before diff sync")
                        originGroup.addDocumentIds(it)
                    }
                }
        }

        // A StorageException from the group save is swallowed, and the duplicate map is still
        // returned and later stored in preferences.
        try {
            suspendCoroutine<Any?> { continuation ->
                cloudManager.save(cloudManager.groupsManager.groups, DuplicateChangedGroupsListener(continuation))
            }
        } catch (e: StorageException) {
            // a failed group save is ignored
        }

        return removeTagDuplicateMap
    }

    private fun resetTagAndGroups() {
        cloudManager.disposeGroupManager()
        cloudManager.disposeTagManager()
    }

    /**
     * Each local tag is matched to a cloud tag by label. A match takes the cloud id and
     * modification date and gets its document ids rebuilt. A tag with no match is uploaded. The
     * first upload failure stops the loop and returns, so later tags are not processed.
     */
    private suspend fun migrateTags(
        migratedNotes: List<Note>,
        duplicates: Map<String, String>
    ): Result {
        // The second argument is on the 0 to 100 scale used by getProgressCallback, so stage 6
        // starts at 1.
        migrationProgress.setProgress(6, 1)
        val tagManager = cloudManager.tagsManager
        val cloudTagsResult = cloudStorage.getTags()
        if (!cloudTagsResult.isSuccess) {
            log.e("migrateTags() Failed to load cloud tags!")
            return getWorkerResult(
                cloudError = cloudTagsResult.error,
                code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                message = "Could not get nimbus tags!"
            )
        }

        val cloudTags = cloudTagsResult.data ?: emptyList()

        val tags = tagManager.tags
        // With 4 tags each call moves stage 6 to 25, 50, 75, then 100.
        val onTagsProcessed = getProgressCallback(tags, 6)
        tags.forEach { tag ->
            val remoteTag = cloudTags.firstOrNull { it.label == tag.name }

            if (remoteTag != null) {
                // tag already exists in the cloud, update metadata
                tag.nimbusId = remoteTag.id
                tag.modifiedDateStr = remoteTag.lastModified

                var hasStatusModifications = false
                // Example: note with identifier L and nimbusId X. If the cloud tag lists X, L is
                // added. Otherwise, if duplicates maps L to D and the local tag holds L, D is
                // added and the tag is flagged modified.
                migratedNotes
                    .mapNotNull { note ->
                        note.identifier.takeIf { _ -> remoteTag.documents.contains(note.nimbusId) }
                            ?: duplicates[note.identifier]?.takeIf { tag.documents.contains(note.identifier) }?.also {
                                // any tag that contains original got modified
                                hasStatusModifications = true
                            }
                    }
                    .also { tag.addDocumentIds(it) }

                // Saved after the cloud id and documents are set, so the local tag keeps the cloud
                // metadata even when no sync record is added.
                tagManager.saveTag(tag)

                // Only tags that gained a duplicate get a MODIFIED sync record, so a later sync
                // pushes the added duplicates.
                if (hasStatusModifications) {
                    syncStatusRegister.addSyncRecord(
                        syncRecord = tag.getSyncRecord(),
                        type = SyncRecord.Type.TAG,
                        statusFlag = SyncRecord.Status.MODIFIED
                    )
                }
            } else {
                // add tag to cloud
                val tagSyncInfo = tag.toTagSyncInfo(migratedNotes)
                // The upload payload is built from this tag and the reloaded notes.
                val addTagResult = cloudStorage.addTag(tagSyncInfo)

                // A successful response with null data counts as uploaded, but no metadata is
                // stored for the tag.
                if (addTagResult.isSuccess) {
                    addTagResult.data?.let {
                        metadataStorage.updateTag(tag, it)
                    }
                } else {
                    log.e("migrateTags() Failed to upload tag '${tag.name}' on migration!")
                    return getWorkerResult(
                        cloudError = addTagResult.error,
                        code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                        message = "Could not upload tag with name ${tag.name}!"
                    )
                }
            }

            // Runs only for tags that did not return early, so a failed upload leaves stage 6
            // short of 100.
            onTagsProcessed()
        }

        return Result.success()
    }

    /**
     * Handles each group by its migration record. A record with a matching cloud directory takes
     * the remote data. A record whose directory is gone marks the group for deletion. A group with
     * no record is uploaded as a new directory. A BadRequest whose error body names this group's
     * legacy id is treated as already uploaded. Other upload errors stop the loop.
     */
    private suspend fun migrateGroups(
        migratedGroupRecords: List<MigrationRecord>,
        migratedNotes: List<Note>,
        duplicates: Map<String, String>
    ): Result {
        migrationProgress.setProgress(5, 1)
        val groupManager = cloudManager.groupsManager
        val groups = groupManager.groups

        // The root directory listing supplies the directories that migrated group records are
        // matched against.
        val rootDirectoryInfo = cloudStorage.getDirectory("root", true)
        if (!rootDirectoryInfo.isSuccess || rootDirectoryInfo.data == null) {
            return getWorkerResult(
                cloudError = rootDirectoryInfo.error,
                code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                message = "Could not get root directory!"
            )
        }

        // Non-null, as the check above returned for a null value.
        val directoryInfo = rootDirectoryInfo.data!!
        val groupsMissingOnServer = mutableListOf<Group>()
        val onGroupProcessed = getProgressCallback(groups, 5)
        groups.forEach { group ->
            val nimbusId = migratedGroupRecords.firstOrNull { it.legacyId == group.identifier }?.nimbusId
            if (nimbusId != null) {
                // check if group already exists in the cloud
                val remoteGroup = directoryInfo
                    .directories
                    .firstOrNull { it.id == nimbusId }

                // The remote id, modification date and label overwrite the local group's values.
                if (remoteGroup != null) {
                    // update group with remote data
                    group.apply {
                        this.nimbusId = remoteGroup.id
                        modifiedDateStr = remoteGroup.lastModified
                        this.name = remoteGroup.label
                    }

                    remoteGroup
                        .documents
                        .map { it.documentId }
                        .let { remoteDocuments ->
                            var groupDuplicateAdded = false
                            // Example: the remote directory lists nimbusId X of note L, so L is
                            // kept. A note M that is not listed but has duplicate M2 and is in the
                            // local group adds M2 and flags the group modified.
                            val groupDocuments = migratedNotes
                                .mapNotNull { note ->
                                    note.identifier.takeIf { _ -> remoteDocuments.contains(note.nimbusId) }
                                        ?: duplicates[note.identifier]
                                            ?.takeIf { group.documents.contains(note.identifier) }
                                            ?.also {
                                                log.w("Add duplicate $it go group ${group.name}")
                                                groupDuplicateAdded = true
                                            }
                                }

                            // Membership is replaced, not merged: local members that match neither
                            // rule above are dropped.
                            group.removeAllDocuments()
                            group.addDocumentIds(groupDocuments)

                            groupManager.saveGroup(group)

                            if (groupDuplicateAdded) {
                                syncStatusRegister.addSyncRecord(
                                    syncRecord = group.getSyncRecord(),
                                    type = SyncRecord.Type.GROUP,
                                    statusFlag = SyncRecord.Status.MODIFIED
                                )
                            }
                        }
                } else {
                    // Deletion waits until every group has been visited.
                    groupsMissingOnServer.add(group)
                }
            } else {
                // add directory to the cloud
                val directoryInfoToAdd = group.toDirectorySyncInfo(migratedNotes, true)
                val addCloudDirectoryResult = cloudStorage.addDirectory(
                    directorySyncInfo = directoryInfoToAdd,
                    legacyId = group.identifier,
                    addLegacyId = true
                )

                if (addCloudDirectoryResult.isSuccess) {
                    addCloudDirectoryResult.data?.let {
                        metadataStorage.updateGroup(group, it)
                    }
                } else if (addCloudDirectoryResult.error is CloudError.ServerError.BadRequest) {
                    // check if group already migrated
                    val groupApiError: CloudError.GroupApiError = gson.fromJson(
                        (addCloudDirectoryResult.error as CloudError.ServerError.BadRequest).json,
                        CloudError.GroupApiError::class.java
                    )
                    // Only an error naming this group's own legacy id counts as already migrated;
                    // any other BadRequest fails the worker.
                    if (groupApiError.legacyId == group.identifier) {
                        // Metadata is built from the nimbus id and modification date in the error
                        // body, then stored as if the upload had succeeded.
                        val metadataStatus = MetadataStatus(
                            groupApiError.nimbusId,
                            groupApiError.lastModified,
                            false,
                            -1
                        )
                        metadataStorage.updateGroup(group, metadataStatus)
                    } else {
                        return  getWorkerResult(
                            cloudError = addCloudDirectoryResult.error,
                            code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                            message = "Could not upload directory for legacy id ${group.identifier}!"
                        )
                    }
                } else {
                    return getWorkerResult(
                        cloudError = addCloudDirectoryResult.error,
                        code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                        message = "Could not upload directory for legacy id ${group.identifier}!"
                    )
                }
            }

            onGroupProcessed()
        }

        // Groups with a migration record but no cloud directory are deleted locally.
        groupsMissingOnServer.forEach { groupManager.deleteGroup(it) }
        return Result.success()
    }

    /**
     * Creates a user tag for each predefined tag name that has no user tag yet, filled with the
     * ids of local notes that carry that name. Example: predefined {work, home}, user tags [work],
     * a note N1 tagged home and travel, so tag home is created with [N1] and travel is ignored.
     * Always returns true.
     */
    private fun migrateToNimbusTags(localNotes: Collection<Note>): Boolean {
        // update cloud from local tags
        val tagManager: TagsManager = cloudManager.tagsManager

        val predefinedTags: Set<String> = cloudManager.tagsHolder.tags
        val userTags: List<Tag> = tagManager.tags

        val tagToNotesMap = mutableMapOf<String, MutableList<String>>().apply {
            predefinedTags.forEach { this[it] = mutableListOf() }
        }

        localNotes.forEach {
            // Only predefined names have entries in the map, so tags that are not predefined are
            // skipped; a note with null tags adds nothing.
            it.tags?.forEach { tag ->
                tagToNotesMap[tag]?.add(it.identifier)
            }
        }

        tagToNotesMap.forEach { (tag, notes) ->
            val existingTag = userTags.find { it.name == tag }

            if (existingTag == null) {
                val tagCloud = tagManager.createTag(tag)
                tagCloud.addDocumentIds(notes)
                tagManager.saveTag(tagCloud)
            }
        }

        return true
    }

    /**
     * Compares migrated note records with the cloud document list and local storage. A record
     * whose cloud document is gone deletes the local note. A record whose local note is missing,
     * or lacks nimbusId, version or pages, is downloaded. All local notes then go through the
     * upload helper. A failure from either helper is returned at the end, after both have run.
     */
    private suspend fun migrateNotes(
        migratedNoteRecords: List<MigrationRecord>,
        localNotes: Map<String, Note>
    ): Result {
        val cloudDocumentsResult = cloudStorage.getDocumentsList()
        // Returns early when the request failed or returned null data, so an empty list here
        // always comes from a successful response.
        val cloudDocuments = cloudDocumentsResult
            .data
            ?.takeIf { _ -> cloudDocumentsResult.isSuccess }
            ?: return getWorkerResult(
                cloudError = cloudDocumentsResult.error,
                code = MIGRATION_ERROR_NIMBUS_REQUEST_FAILED,
                message = "Failed to get documents"
            )

        var docsToGet = HashMap<String, DocumentPreview>()
        val docsToDelete = mutableListOf<Note>()

        log.w("\n\n=========\n========\n")
        log.w("Notes in storage ${localNotes.size}")
        log.w("Migrated notes ${migratedNoteRecords.size}")
        // These counts are only logged and do not affect which notes are selected.
        val nimbusNotes = localNotes.values.filterNot { it.nimbusId.isNullOrEmpty() }
        log.w("Notes with nimbusId: ${nimbusNotes.size}")
        val goodVersionNotes = nimbusNotes.filter { it.nimbusVersion > 0 }
        log.w("Notes with nimbusId and good version: ${goodVersionNotes.size}")
        val goodVersionPages = goodVersionNotes.filter { it.hasPages() }
        log.w("Notes with nimbusId, good version & pages: ${goodVersionPages.size}")
        log.w("\n\n=========\n========\n")

        migratedNoteRecords.forEach { record ->
            val cloudDocument = cloudDocuments.find { it.documentId == record.nimbusId }
            val localDocument = localNotes[record.legacyId]

            if (cloudDocument == null) {
                if (localDocument != null) {
                    log.d("migrateNotes no cloud doc, delete local ${localDocument.identifier}")
                    // doc is deleted, local file needs to be deleted too
                    docsToDelete.add(localDocument)
                }
            } else {
                if (localDocument == null) {
                    log.d("migrateNotes no local doc, download migrated ${record.legacyId}")
                    // doc is missing locally => get it
                    docsToGet[record.legacyId] = cloudDocument
                } else if (localDocument.nimbusId == null || localDocument.nimbusVersion == 0 || !localDocument.hasPages()) {
                    log.w("migrateNotes local doc should be updated ${record.legacyId} has pages? ${localDocument.hasPages()}")
                    docsToGet[record.legacyId] = cloudDocument
                }
            }
        }

        log.w("Migration notes to delete: ${docsToDelete.size} docs to get: ${docsToGet.size}")

        // The download and upload steps leave a failure here; the last one set wins.
        val result = Ref.ObjectRef<Result?>()

        // Deletion finishes, including group and tag cleanup, before any download starts.
        if (docsToDelete.isNotEmpty()) deleteNotes(docsToDelete)

        // Stage 3 steps per document to download; with none, stage 3 is marked complete at once.
        val handleMigratedContentProgress = getProgressCallback(docsToGet.entries, 3)
        log.d("handle migrated content...")
        // coroutineScope returns only after every coroutine the download helper launches has
        // finished, so uploads below see all downloads.
        coroutineScope {
            MigrateNotesDownloadLambda(this@NimbusCloudMigrationWorker, Ref.ObjectRef<HashMap<String, DocumentPreview>>().apply { element = docsToGet }, handleMigratedContentProgress, localNotes, result)(this)
        }

        // Reloaded so that notes downloaded above are included in the upload pass and in stage 4
        // progress.
        var migratedNoteDocuments = documentStorage.loadNotes()

        val loadNotesContentProgress = getProgressCallback(migratedNoteDocuments, 4)
        // Notes still without a nimbusId are uploaded even if downloads failed.
        coroutineScope {
            MigrateNotesUploadLambda(this@NimbusCloudMigrationWorker, Ref.ObjectRef<List<Note>>().apply { element = migratedNoteDocuments }, loadNotesContentProgress, result)(this)
        }

        // A null element means neither helper recorded a failure.
        return result.element ?: Result.success()
    }

    /**
     * Returns a callback to be called once per finished item, reporting done times 100 divided by
     * the entry count. Example: 3 entries report 33, 66, then 100. With no entries the stage is
     * set at once and a no-op is returned, which also avoids dividing by zero.
     */
    private fun <T> getProgressCallback(entries: Collection<T>, stage: Int): () -> Unit {
        if (entries.isEmpty()) {
            migrationProgress.setProgress(stage)
            return { }
        }
        // AtomicInteger and the synchronized block let callbacks from parallel coroutines each
        // count once and report in order.
        val counter = AtomicInteger()
        return {
            val newProgress = (counter.incrementAndGet() * 100) / entries.size
            synchronized(migrationProgress) {
                migrationProgress.setProgress(stage, newProgress)
            }
        }
    }

    /**
     * Deletes the notes through the cloud manager, then removes their ids from every group and
     * tag.
     */
    private suspend fun deleteNotes(notesToBeDeleted: List<Note>) {
        log.d("deleteNotes() notes for deletion: " + notesToBeDeleted.joinToString { "[${it.identifier} / ${it.nimbusId}]" })

        // Checked after logging, so an empty list still writes an empty log line.
        if (notesToBeDeleted.isEmpty()) {
            // nothing to be deleted
            return
        }

        // Suspends until DeleteNotesListener resumes; an exception resumed through it propagates
        // to the caller.
        suspendCoroutine<Any?> { continuation ->
            cloudManager.delete(notesToBeDeleted, DeleteNotesListener(continuation))
        }

        // keep groups and tags consistent with the deleted notes
        removeNotesFromGroupsAndTags(notesToBeDeleted)
    }

    /**
     * Each group or tag that actually lost ids is saved locally. Only those that already have a
     * nimbusId also get a MODIFIED sync record, since the others have no cloud copy yet.
     */
    private fun removeNotesFromGroupsAndTags(notes: List<Note>) {
        val listOfIds = notes.map { it.identifier }

        for (group in cloudManager.groupsManager.groups) {
            val isUpdated = group.removeDocumentIds(listOfIds)
            if (isUpdated) {
                cloudManager.groupsManager.saveGroup(group)
                if (group.nimbusId != null) {
                    syncStatusRegister.addSyncRecord(
                        syncRecord = group.getSyncRecord(),
                        type = SyncRecord.Type.GROUP,
                        statusFlag = SyncRecord.Status.MODIFIED
                    )
                }
            }
        }

        for (tag in cloudManager.tagsManager.tags) {
            val isUpdated = tag.removeDocumentIds(listOfIds)
            if (isUpdated) {
                cloudManager.tagsManager.saveTag(tag)
                if (tag.nimbusId != null) {
                    syncStatusRegister.addSyncRecord(
                        syncRecord = tag.getSyncRecord(),
                        type = SyncRecord.Type.TAG,
                        statusFlag = SyncRecord.Status.MODIFIED
                    )
                }
            }
        }
    }

}
