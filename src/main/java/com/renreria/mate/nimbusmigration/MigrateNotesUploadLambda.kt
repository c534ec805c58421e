/*
 * Uploads the notes in reloadedLocalNotes in batches of 35, skipping notes that already have a
 * nimbusId, and saves the returned cloud ids and versions in local document storage. Each batch
 * launches one IO upload per pending note through MigrateNotesUploadItemLambda and waits for all
 * of them. It then stores the successes and records a worker result from the first failure in
 * migrationResult.
 */
package com.renreria.mate.nimbusmigration

import androidx.work.ListenableWorker
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class MigrateNotesUploadLambda(private val worker: NimbusCloudMigrationWorker,
                               private val reloadedLocalNotes: Ref.ObjectRef<List<Note>>,
                               private val onUpload: () -> Unit,
                               private val migrationResult: Ref.ObjectRef<ListenableWorker.Result?>
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        reloadedLocalNotes.element.asSequence().chunked(35).forEach { entries ->

            val results = mutableListOf<Deferred<CloudResult<DocumentSyncInfo>>>()
            entries.forEach { entry ->
                // if document is already uploaded, ignore
                if (!entry.nimbusId.isNullOrEmpty()){
                    onUpload()
                    return@forEach
                }

                results.add(scope.async(Dispatchers.IO) {

                    val updateResult = MigrateNotesUploadItemLambda(entry, results, worker, onUpload,  scope).invoke()

                    updateResult
                })
            }
            // This waits for the whole batch; for example, a batch of 35 with 5 notes already
            // uploaded waits on 30 uploads.
            val docs = results.awaitAll()

            val (successfulUpdates, failedUpdates) = docs.partition { it.isSuccess }
            // Successes are stored before failures are checked, so notes uploaded in a batch keep
            // their cloud info even when another note in that batch failed.
            worker.documentStorage.updateDocumentsInfo(successfulUpdates.mapNotNull { it.data as? DocumentSyncInfo })

            failedUpdates.takeIf { it.isNotEmpty() }?.let {
                val workerResult = it.first()
                // Item failures come back as CloudSyncError wrappers, so this recovers the
                // original upload error as the payload.
                val payloadError = (workerResult.error as? CloudError.CloudSyncError)?.cause ?: workerResult.error
                migrationResult.element = worker.getWorkerResult(payloadError, 7200, workerResult.error?.message)
                return@forEach
            }

        }
    }
}
