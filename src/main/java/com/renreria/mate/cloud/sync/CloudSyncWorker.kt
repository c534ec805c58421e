/*
 * Runs one cloud sync as a WorkManager job and turns the sync callbacks into a single worker
 * Result. startWork checks that no sync is running and that the session is valid. It then pushes
 * the user id and access token into the cloud manager, registers this worker as listener and
 * starts the sync. The CloudStorageListener callbacks update flags shared between them and publish
 * status to the scheduler's LiveData. The future is resolved on disconnect, after a token refresh
 * and retry if the server reported the user as unauthorized and no refresh has succeeded yet.
 */
package com.renreria.mate.cloud.sync

import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.MutableLiveData
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.renreria.cloud.core.CloudStorageListener
import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.cloud.models.NodeEdit
import com.renreria.cloud.models.Payload
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.WLog
import com.renreria.mate.view.library.ImageGenerator
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

class CloudSyncWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params), CloudStorageListener {
    private val log = WLog(this, true, true)
    private val nimbusAuthenticator: NimbusAuthenticator = NimbusAuthenticator

    /**
     * Set by onSyncStarted when the sync carries edits; onSyncFinished uses it to decide whether
     * previews are regenerated before SYNCED is published.
     */
    private var syncHasChanges: Boolean = false
    /**
     * Raised by onError, a failed finish or a failed token refresh, and cleared by a successful
     * finish; deliverWorkerResult reads it to choose failure over success.
     */
    private var errorDuringSync: Boolean = false

    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(applicationContext,
            MateConfiguration.cloudConfig)

    private val preferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(applicationContext)
    /**
     * Lets onConnected tell a connection made while a sync runs (SYNCING) from one made after it
     * ended (SYNCED).
     */
    private var syncStarted: Boolean = false

    /**
     * Both LiveData objects belong to the scheduler instance, so their observers outlive this
     * worker.
     */
    private val syncStatus: MutableLiveData<CloudSyncStatus> = CloudSyncSchedulerImpl.getInstance(context).syncStatus
    private val previewsGenerated: MutableLiveData<Boolean> = CloudSyncSchedulerImpl.getInstance(context).previewsGenerated

    /**
     * tokenRefreshed blocks a second retry after a successful refresh, so a token that is still
     * rejected ends the work instead of looping.
     */
    private var shouldRefreshToken = false
    private var tokenRefreshed = false

    /**
     * Created anew in each startWork call and resolved either there or in deliverWorkerResult.
     */
    private lateinit var futureResult: ResolvableFuture<ListenableWorker.Result>

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        futureResult = ResolvableFuture.create()

        log.d("startWork futureResult = $futureResult")
        // Another sync already holds the cloud manager, so this run reports success without
        // syncing.
        if (cloudManager.isSyncing) {
            log.d("currently syncing, abandoning this sync")
            futureResult.set(ListenableWorker.Result.success())
            return futureResult
        }
        if (!nimbusAuthenticator.isSessionExpired()) {
            // The user id and token are set, and the listener registered, before sync() so its
            // callbacks reach this worker.
            cloudManager.updateUserId(applicationContext, nimbusAuthenticator)
            val accessToken: String? = nimbusAuthenticator.legacyAccessToken
            cloudManager.refreshAccessToken(accessToken)
            cloudManager.setCloudStorageListener(this)
            log.d("cloudManager.sync()")
            cloudManager.sync()
            syncStarted = true
        } else {
            log.d("renreriaUser == null or session expired , abandoning this sync")
            futureResult.set(ListenableWorker.Result.failure())
        }
        return futureResult
    }

    /**
     * Disconnecting leads to onDisconnected, which resolves the future.
     */
    override fun onStopped() {
        super.onStopped()
        log.d("work stopped, calling cloudManager.disconnect()")
        cloudManager.disconnect()
    }

    override fun onSyncStarted(parent: Payload, changes: MutableList<NodeEdit>) {
        log.d("onSyncStarted")
        if (!changes.isEmpty()) {
            syncHasChanges = true
        }
    }

    override fun onSequenceSynced(parent: Payload, keyParent: Payload?, changes: MutableList<NodeEdit>) {
        log.d("onSequenceSynced")
        // A null keyParent leaves the cache untouched; otherwise its base64 data identifies the
        // thumbnails to drop.
        if (keyParent != null) {
            RasterCacheUtils.invalidateThumbs(applicationContext, keyParent.getBase64EncodedData())
        }
    }

    override fun onSyncFinished(successful: Boolean) {
        log.d("onSyncFinished successful: $successful")
        syncStarted = false
        if (successful) {
            DatabaseManager.getInstance(applicationContext).reloadLibrary()
            // With changes, SYNCED is published only after preview generation finishes.
            if (syncHasChanges) {
                performImageGeneration()
            } else {
                updateSyncStatus(CloudSyncStatus.SYNCED)
            }
            // Resetting matters for the retry after a token refresh: an onError in the first
            // attempt followed by a successful retry still yields success.
            syncHasChanges = false
            errorDuringSync = false
        } else {
            errorDuringSync = true
            updateSyncStatus(CloudSyncStatus.SYNC_ERROR)
        }
    }

    override fun onConnected() {
        log.d("onConnected")
        if (syncStarted) {
            updateSyncStatus(CloudSyncStatus.SYNCING)
        } else {
            updateSyncStatus(CloudSyncStatus.SYNCED)
        }
    }

    /**
     * After the sync starts, this is the only callback that resolves the future.
     */
    override fun onDisconnected(retryAfterDelay: Boolean) {
        log.d("onDisconnected")
        // retry once with a refreshed token if the server rejected the current one
        if (shouldRefreshToken && !tokenRefreshed) {
            refreshAccessTokenAndRetry()
        } else {
            deliverWorkerResult()
        }
    }

    /**
     * Only records the error; the result waits for onDisconnected.
     */
    override fun onError(e: Exception) {
        log.d("onError")
        syncStarted = false
        errorDuringSync = true
    }

    override fun onUserNotAuthorized() {
        log.d("onUserNotAuthorized")
        shouldRefreshToken = true
    }

    private fun refreshAccessTokenAndRetry() {
        nimbusAuthenticator.refreshAccessTokenAsync(object : AuthenticationListener<AuthTokenResponse> {
            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                log.d("token refresh error")
                shouldRefreshToken = false
                errorDuringSync = true
                deliverWorkerResult()
            }

            override fun onSuccess(result: AuthTokenResponse) {
                log.d("token refresh success")
                shouldRefreshToken = false
                tokenRefreshed = true
                // The retry keeps the same listener and future, so its own onDisconnected delivers
                // the result.
                cloudManager.refreshAccessToken(result.diffSyncAccessToken)
                cloudManager.sync()
            }
        })
    }

    private fun deliverWorkerResult() {
        syncStarted = false
        // The listener is removed before the future is resolved, so later callbacks no longer
        // reach this worker.
        cloudManager.deleteCloudStorageListener(this)
        futureResult.set(if (!errorDuringSync) ListenableWorker.Result.success() else ListenableWorker.Result.failure())
        log.d("deliverWorkerResult = $futureResult")
    }

    private fun performImageGeneration() {
        ImageGenerator.startImageGeneration(applicationContext, object : ImageGenerator.OnPreviewGeneratedListener {
            override fun onPreviewGenerationFinished() {
                // Groups are invalidated after the previews are rebuilt, and SYNCED is published
                // only then.
                cloudManager.groupsManager.invalidateGroups()
                updateSyncStatus(CloudSyncStatus.SYNCED)
                previewsGenerated.dispatchValue(true)
            }
        })
    }

    private fun updateSyncStatus(status: CloudSyncStatus) {
        // The preference is read fresh on each call instead of through the cached preferences
        // field; while cloud sync is disabled, no status is published.
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(applicationContext)
        if (inkspaceAccountPreferences.cloudSyncEnabled) {
            syncStatus.dispatchValue(status)
        }
    }
}
