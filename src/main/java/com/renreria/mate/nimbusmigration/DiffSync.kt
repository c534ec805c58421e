/*
 * Runs one cloud sync through CloudManager and turns its listener callbacks into a single
 * suspended result. sync() resets the result flow to Pending, registers this object as the
 * listener and starts the sync, then waits for a non-Pending state. The callbacks collect errors
 * and a changes flag. onDisconnected then either retries once after a token refresh, when the
 * server reported the user as unauthorized, or publishes the last recorded error or a Success.
 * onSyncCompleted publishes the state, unregisters the listener and resets the shared flags for
 * the next call.
 */
package com.renreria.mate.nimbusmigration

import android.content.Context

import com.renreria.cloud.core.CloudStorageListener
import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.cloud.models.NodeEdit
import com.renreria.cloud.models.Payload
import com.renreria.mate.cloud.updateUserId
import com.renreria.mate.numbuscloud.CloudSynchronizationService.SyncResult
import com.renreria.mate.numbuscloud.result.CloudError
import com.renreria.mate.numbuscloud.result.CloudResult
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.WLog
import com.renreria.nimbus.authentication.NimbusAuthenticator
import com.renreria.nimbus.authentication.listeners.AuthenticationListener
import com.renreria.nimbus.authentication.models.responses.AuthErrorResponse
import com.renreria.nimbus.authentication.models.responses.AuthTokenResponse
import com.renreria.nimbus.authentication.utils.AuthenticationError

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class DiffSync(context: Context) : CloudStorageListener {
    private val log = WLog(this,true, false)

    private val appContext = context.applicationContext
    private val nimbusAuthenticator = NimbusAuthenticator
    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(appContext, MateConfiguration.cloudConfig)

    /**
     * Only the newest entry decides the outcome, because onDisconnected reads lastOrNull(). For
     * example, a DiffSyncError followed by onError(e) is reported as GenericError(e).
     */
    private val errors: MutableList<DiffSyncState> = mutableListOf()
    /**
     * Pending means no outcome yet; sync() waits for any other value.
     */
    private val diffSyncResult = MutableStateFlow<DiffSyncState>(DiffSyncState.Pending)
    private var shouldRefreshToken: Boolean = false
    /**
     * Allows one refresh-and-retry per sync. After it is set, a further unauthorized disconnect
     * takes the else branch in onDisconnected.
     */
    private var tokenRefreshed: Boolean = false
    private var syncHasChanges = false

    suspend fun sync(): CloudResult<SyncResult> {
        // Reset before starting, so first() cannot return a previous call's final state.
        diffSyncResult.value = DiffSyncState.Pending
        cloudManager.updateUserId(appContext, nimbusAuthenticator)
        cloudManager.refreshAccessToken(nimbusAuthenticator.legacyAccessToken)
        cloudManager.setCloudStorageListener(this)
        log.d("cloudManager.sync()")
        cloudManager.sync()
        // Suspends until one of the listener callbacks publishes a final state
        return diffSyncResult.first { it != DiffSyncState.Pending }.toCloudResult()
    }

    override fun onSyncStarted(parent: Payload, changes: List<NodeEdit>) {
        log.d("onSyncStarted")
        // Once any batch has changes the flag stays true until onSyncCompleted clears it.
        if(changes.isNotEmpty()){
            syncHasChanges = true
        }
    }

    override fun onSequenceSynced(parent: Payload, keyParent: Payload?, changes: List<NodeEdit>) {
        log.d("onSequenceSynced")
        if (keyParent != null) {
            // Drops cached thumbnails for this key's encoded data so they are rebuilt from the
            // synced content.
            RasterCacheUtils.invalidateThumbs(appContext, keyParent.base64EncodedData)
        }
    }

    override fun onSyncFinished(successful: Boolean) {
        log.d("onSyncFinished successful: $successful")
        // A failure is only recorded here; the result is published when the connection closes.
        if (!successful) {
            errors.add(DiffSyncState.DiffSyncError)
        }
    }

    override fun onConnected() {
        log.d("onConnected")
    }

    override fun onDisconnected(retryAfterDelay: Boolean) {
        log.d("onDisconnected")
        // An unauthorized sync that has not yet been retried is refreshed and rerun instead of
        // finishing.
        if (shouldRefreshToken && !tokenRefreshed) {
            refreshAccessTokenAndRetry()
        } else {
            // With no errors and syncHasChanges true this yields Success(true), which becomes a
            // success with hasContentChanges = true. With errors [DiffSyncError], the result is a
            // CloudSyncError failure.
            val state = errors.lastOrNull() ?: DiffSyncState.Success(syncHasChanges)
            onSyncCompleted(state)
        }
    }

    override fun onError(e: Exception) {
        log.e("onError", e)
        errors.add(DiffSyncState.GenericError(e))
    }

    override fun onUserNotAuthorized() {
        log.d("onUserNotAuthorized")
        // Only sets the flag; the refresh waits until onDisconnected.
        shouldRefreshToken = true
    }

    private fun refreshAccessTokenAndRetry() {
        nimbusAuthenticator.refreshAccessTokenAsync(object: AuthenticationListener<AuthTokenResponse> {
            override fun onError(error: AuthenticationError, errorResponse: AuthErrorResponse?) {
                log.d("token refresh error")
                // A failed refresh ends the sync as UnauthorizedError, whatever errors were
                // collected.
                onSyncCompleted(DiffSyncState.UnauthorizedError)
            }

            override fun onSuccess(result: AuthTokenResponse) {
                log.d("token refresh success")
                shouldRefreshToken = false
                tokenRefreshed = true
                // Errors from the unauthorized attempt are discarded so that only the retried sync
                // decides the result. The listener stays registered for the retry.
                errors.clear()
                cloudManager.refreshAccessToken(result.diffSyncAccessToken)
                cloudManager.sync()
            }

        })
    }

    private fun onSyncCompleted(state: DiffSyncState) {
        // Unregistered first so that later callbacks no longer reach this object.
        cloudManager.deleteCloudStorageListener(this)
        log.d("onSyncCompleted = $state")
        // Setting a non-Pending value resumes the suspended sync() call.
        diffSyncResult.value = state
        // The reset state lets the next sync() start clean.
        errors.clear()
        syncHasChanges = false
        shouldRefreshToken = false
        tokenRefreshed = false
    }

    /**
     * Each final state converts itself into the CloudResult that sync() returns.
     */
    sealed class DiffSyncState {
        object Pending : DiffSyncState() {
            /**
             * Never reached through sync(), which filters Pending out before converting.
             */
            override fun toCloudResult(): CloudResult<SyncResult> {
                return CloudResult.failure(CloudError.Unknown())
            }
        }

        data class Success(val hasContentChanges: Boolean) : DiffSyncState() {
            override fun toCloudResult(): CloudResult<SyncResult> {
                return CloudResult.success(
                    SyncResult(
                        hasContentChanges = hasContentChanges
                    )
                )
            }
        }

        object UnauthorizedError : DiffSyncState() {
            override fun toCloudResult() = CloudResult.failure<SyncResult>(CloudError.ServerError.Unauthorized)
        }

        data class GenericError(val exception: Exception) : DiffSyncState() {
            override fun toCloudResult() = CloudResult.failure<SyncResult>(CloudError.Unknown(exception))
        }

        object DiffSyncError : DiffSyncState() {
            override fun toCloudResult() = CloudResult.failure<SyncResult>(CloudError.CloudSyncError())
        }

        abstract fun toCloudResult(): CloudResult<SyncResult>
    }
}
