/*
 * Downloads the documents listed in docsToGet in batches of 35 and writes them to local document
 * storage, splitting each batch into notes that already exist locally and new ones. Each batch
 * starts one IO download per document, waits for all of them, stores the successful ones and then
 * records a worker result from the batch's first failure. That result goes into the shared
 * migrationResult holder, which the caller reads after invoke returns.
 */
package com.renreria.mate.nimbusmigration

import androidx.work.ListenableWorker
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.numbuscloud.result.CloudError
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class MigrateNotesDownloadLambda(val worker: NimbusCloudMigrationWorker,
                                 val docsToGet: Ref.ObjectRef<HashMap<String, DocumentPreview>>,
                                 val onDownload: () -> Unit,
                                 val localNotes: Map<String, Note>,
                                 val migrationResult: Ref.ObjectRef<ListenableWorker.Result?>) {

    suspend operator fun invoke(scope: CoroutineScope) {

        // chunked(35) turns, say, 80 entries into batches of 35, 35 and 10; a batch is downloaded
        // and stored before the next batch starts downloading.
        docsToGet.element.entries.asSequence().chunked(35).forEach { entries ->

                    val docs = entries.map { entry ->
                        val id = entry.key
                        val docLatestInfo = entry.value

                        // Downloads within a batch run concurrently on the IO dispatcher in the
                        // caller's scope, and onDownload fires once per document whether its
                        // download succeeded or not.
                        scope.async(Dispatchers.IO) {
                            val info = worker.cloudStorage.downloadMigratedDocument(docLatestInfo, id, EmptyProgressCallback)
                            onDownload()
                            info
                        }
                    }.toList().awaitAll()

                    val (successfulSaves, failedSaves) = docs.partition { it.isSuccess }

                    // CloudResultDataExtractor turns a successful result into a sync-info and
                    // document pair; results it maps to null are dropped, so they are neither
                    // stored nor counted as failures.
                    val syncLocalDbInfos = successfulSaves.asSequence().mapNotNull {
                        CloudResultDataExtractor(it)
                    }.toList()
                    // notes already stored locally come first, notes not yet stored locally second
                    val (updatedDocs, newDocs) = syncLocalDbInfos.partition {
                        localNotes[it.first.localId] != null
                    }

                    val newDocsRef = Ref.ObjectRef<List<Pair<DocumentSyncInfo, Will2Document>>>().apply { element = newDocs }
                    val updatedDocsRef =
                        Ref.ObjectRef<List<Pair<DocumentSyncInfo, Will2Document>>>().apply { element = updatedDocs }

                    // Both lists for the batch are written in one call, on the IO dispatcher, only
                    // after every download in the batch has completed.
                    withContext(Dispatchers.IO) {
                        updateAndAddDocuments(worker.log, worker.documentStorage, updatedDocsRef.element, newDocsRef.element)
                    }

                    failedSaves.takeIf { it.isNotEmpty() }?.let {
                        val workerResult = it.first()
                        // Only the batch's first failure is reported; a CloudSyncError is
                        // unwrapped to its cause so the worker result sees the underlying error,
                        // while the message still comes from the outer error.
                        val payloadError =
                            (workerResult.error as? CloudError.CloudSyncError)?.cause ?: workerResult.error
                        migrationResult.element = worker.getWorkerResult(payloadError, 7200, workerResult.error?.message)
                        return@forEach
                    }
                }
    }
}
