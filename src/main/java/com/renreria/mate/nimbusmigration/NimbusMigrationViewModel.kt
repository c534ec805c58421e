/*
 * Runs the cloud migration worker as unique work named WORK_NAME. It observes that unique work's
 * WorkInfo list for the whole life of the view model, turning progress into LiveData and a
 * finished run into a MigrationResult. onMigrationRequested and onDialogRetryClicked both go
 * through startMigration, which checks the login first. onWorkInfo adopts the id of any unfinished
 * run and reports a finished run only when its id matches workId. The observer is added with
 * observeForever in init and removed in onCleared.
 */
package com.renreria.mate.nimbusmigration

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renreria.mate.cloud.sync.CLOUD_ERROR_NETWORK_ERROR
import com.renreria.mate.cloud.sync.CLOUD_ERROR_UNAUTHORIZED
import com.renreria.mate.cloud.sync.CloudSyncSchedulerImpl
import com.renreria.mate.cloud.sync.getCloudErrorCode
import com.renreria.mate.preferences.Preferences
import com.renreria.nimbus.authentication.NimbusAuthenticator
import java.util.UUID

/**
 * Runs [NimbusCloudMigrationWorker] as unique work and turns its states into what
 * [NimbusMigrationFragment] shows. A successful run sets the migration flags.
 */
class NimbusMigrationViewModel(application: Application) : AndroidViewModel(application) {

    enum class MigrationResult { SUCCESS, ERROR, CONNECTION_ERROR, SESSION_EXPIRED }

    private val workManager = WorkManager.getInstance(application)
    private val workInfos = workManager.getWorkInfosForUniqueWorkLiveData(WORK_NAME)
    /**
     * Only the first WorkInfo is used; an empty list, as before any run was enqueued, is ignored.
     */
    private val workObserver = Observer<List<WorkInfo>> { infos -> infos.firstOrNull()?.let { onWorkInfo(it) } }

    /**
     * The run this screen waits for; a finished run from before is not reported.
     */
    private var workId: UUID? = null

    private val migrationResult = MutableLiveData<MigrationResult>()
    val migrationResultLiveData: LiveData<MigrationResult> = migrationResult

    private val progressVisible = MutableLiveData(false)
    val progressVisibleLiveData: LiveData<Boolean> = progressVisible

    private val progress = MutableLiveData<Int>()
    val progressLiveData: LiveData<Int> = progress

    private val migrationErrorFeedback = MutableLiveData(false)
    val migrationErrorFeedbackLiveData: LiveData<Boolean> = migrationErrorFeedback

    init {
        workInfos.observeForever(workObserver)
    }

    /**
     * A run still queued or running is kept, so a recreated screen follows it.
     */
    fun onMigrationRequested() = startMigration(ExistingWorkPolicy.KEEP)

    /**
     * The report flag is cleared first, and REPLACE cancels any queued or running run in favour of
     * the new one.
     */
    fun onDialogRetryClicked() {
        migrationErrorFeedback.value = false
        startMigration(ExistingWorkPolicy.REPLACE)
    }

    fun onDialogReportClicked() {
        migrationErrorFeedback.value = true
    }

    private fun startMigration(policy: ExistingWorkPolicy) {
        // Without a logged-in user nothing is enqueued and the screen goes straight to
        // SESSION_EXPIRED; progress visibility is left as it was.
        if (!NimbusAuthenticator.hasLoggedUser) {
            migrationResult.value = MigrationResult.SESSION_EXPIRED
            return
        }
        val request = OneTimeWorkRequest.Builder(NimbusCloudMigrationWorker::class.java).build()
        // workId is set before enqueueing, so the new run's finished state matches it. With KEEP
        // and a run already queued, that run's WorkInfo later overwrites workId in onWorkInfo.
        workId = request.id
        progressVisible.value = true
        workManager.enqueueUniqueWork(WORK_NAME, policy, request)
    }

    private fun onWorkInfo(info: WorkInfo) {
        if (!info.state.isFinished) {
            workId = info.id
            progressVisible.value = true
            // When the progress key is missing, the default of -1 is filtered out and the last
            // progress stays. For example, 40 is posted as 40, and a WorkInfo without the key
            // leaves 40 shown.
            info.progress.getInt(NimbusCloudMigrationWorker.DATA_KEY_MIGRATION_PROGRESS, -1).takeIf { it >= 0 }?.let { progress.value = it }
            return
        }
        // A finished run from an earlier session has another id, or workId is null, so its result
        // is not replayed when the screen opens.
        if (info.id != workId) return
        // Clearing workId means a repeated delivery of the same finished WorkInfo is reported only
        // once.
        workId = null
        progressVisible.value = false
        migrationResult.value = when (info.state) {
            WorkInfo.State.SUCCEEDED -> {
                val application = getApplication<Application>()
                Preferences.getAppPreferences(application).isNimbusMigrationCompleted = true
                Preferences.getInkspaceAccountPreferences(application).setUserNimbusMigrationCompleted(NimbusAuthenticator.userId)
                // The sync asked for at login was refused while the migration was not done.
                CloudSyncSchedulerImpl.getInstance(application).startOneTimeSync()
                MigrationResult.SUCCESS
            }
            // The failure's cloud error code picks the result; CANCELLED and any other finished
            // state fall to ERROR.
            WorkInfo.State.FAILED -> when (info.outputData.getCloudErrorCode()) {
                CLOUD_ERROR_NETWORK_ERROR -> MigrationResult.CONNECTION_ERROR
                CLOUD_ERROR_UNAUTHORIZED -> MigrationResult.SESSION_EXPIRED
                else -> MigrationResult.ERROR
            }
            else -> MigrationResult.ERROR
        }
    }

    /**
     * Removes the forever-observer, which the LiveData would otherwise keep holding.
     */
    override fun onCleared() {
        workInfos.removeObserver(workObserver)
    }

    private companion object {
        const val WORK_NAME = "nimbus.migration"
    }
}
