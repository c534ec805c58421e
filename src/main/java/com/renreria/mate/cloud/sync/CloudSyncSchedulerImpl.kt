/*
 * Schedules cloud synchronization through WorkManager, with a foreground mode and a background
 * mode. While the app process is in the foreground, it chains one-time sync jobs, re-posting the
 * next one 15 seconds after the previous one finishes. In the background, it swaps that chain for
 * a periodic job. A process lifecycle observer registered in init switches between the two modes,
 * and login, logout and the sync toggle start or cancel the work. Each start path checks the
 * enabled setting, the logged-in user, that user's migration flag and the stored session-expired
 * flag, and an unauthorized failure sets that flag and stops both modes until the next login
 * clears it.
 */
package com.renreria.mate.cloud.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.RenreriaCloud
import com.renreria.mate.cloud.getCloudManagerUserId
import com.renreria.mate.cloud.sync.CloudSyncStatus.NOT_LOGGED_IN
import com.renreria.mate.cloud.sync.CloudSyncStatus.SYNC_DISABLED
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.numbuscloud.CloudSynchronizationService
import com.renreria.mate.persistence.NimbusCloudDatabaseManager
import com.renreria.mate.preferences.InkSpaceAccountPreferences
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.util.ConnectivityUtil
import com.renreria.mate.util.Utils
import com.renreria.mate.util.WLog
import com.renreria.mate.view.library.ImageGenerator
import com.renreria.nimbus.authentication.NimbusAuthenticator
import java.util.concurrent.TimeUnit

/**
 * Period of the background job; with the 15-minute flex below, WorkManager may run it anywhere in
 * the last 15 minutes of each 20-minute period.
 */
private const val BACKGROUND_SYNC_INTERVAL_MINUTES = 20L

private const val BACKGROUND_SYNC_FLEX_INTERVAL_MINUTES = 15L

/**
 * Pause between one foreground sync finishing and the next one being started.
 */
private const val FOREGROUND_SYNC_INTERVAL_MILLISECONDS = 15000L

/**
 * Base delay for linear backoff of failed work, so retries wait about 10 s, 20 s, 30 s and so on.
 */
private const val RETRY_SYNC_INTERVAL_MILLISECONDS = 10000L

internal class CloudSyncSchedulerImpl private constructor(ctx: Context) : CloudSyncScheduler {
    companion object {

        @Volatile
        private var INSTANCE: CloudSyncScheduler? = null

        @JvmStatic
        fun getInstance(context: Context): CloudSyncScheduler {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: CloudSyncSchedulerImpl(context).also { INSTANCE = it }
            }
        }

    }

    private val databaseManager = NimbusCloudDatabaseManager.getInstance(ctx)
    private val cloudService: CloudSynchronizationService = databaseManager.cloudService
    private val inkspaceAccountPreferences: InkSpaceAccountPreferences = Preferences.getInkspaceAccountPreferences(ctx)

    /**
     * Unique-work names carry the package name; the one-time tag is the same string as the
     * one-time unique name.
     */
    private val periodicWorkId = "periodicWorkId@${ctx.packageName}"
    private val oneTimeWorkId = "oneTimeWorkId@${ctx.packageName}"
    private val oneTimeWorkTag = "oneTimeWorkId@${ctx.packageName}"

    private val log = WLog(this, true, true)

    /**
     * The application context is kept so that the process-wide singleton holds no Activity.
     */
    private val context = ctx.applicationContext
    private val workManager = WorkManager.getInstance()

    /**
     * A Handler built with no looper is bound to the looper of the thread that constructs this
     * instance, and the delayed runnable runs there.
     */
    private val foregroundSyncDelayer = Handler()
    private val foregroundScheduledRunnable = Runnable {
        // Foreground is checked again when the runnable runs, since the app may have gone to the
        // background during the delay.
        if (isAppForeground()) {
            startOneTimeSync()
        }
    }

    private val cloudManager: CloudManager = RenreriaCloud.getCloudManager(context, MateConfiguration.cloudConfig)

    private fun isAppForeground() = Utils.isAppForeground()

    override val syncStatus = MutableLiveData<CloudSyncStatus>()
    override val previewsGenerated = MutableLiveData<Boolean>()

    /**
     * Seeded from the stored preference, so an expired session stays expired across process
     * restarts.
     */
    private val _sessionExpired = MutableLiveData<LiveDataEvent<Boolean>>(LiveDataEvent(inkspaceAccountPreferences.isSessionExpired))
    override val sessionExpired: LiveData<LiveDataEvent<Boolean>> = _sessionExpired

    private val syncEnabled get() = inkspaceAccountPreferences.cloudSyncEnabled

    private fun isLoggedIn() = NimbusAuthenticator.hasLoggedUser

    private val userNimbusMigrationCompleted: Boolean
        get() = if (isLoggedIn()) {
            inkspaceAccountPreferences.isUserNimbusMigrationCompleted(NimbusAuthenticator.userId)
        } else {
            false
        }

    private val migrationOnUpdateCompleted: Boolean
        get() {
            val appPreferences = Preferences.getAppPreferences(context)
            return appPreferences.isNimbusMigrationCompleted
        }

    override fun onLogin(userId: String) {
        // Cleared first, because startOneTimeSync refuses to enqueue while the expired flag is
        // set.
        setSessionExpired(false)
        val cloudId = getCloudManagerUserId(context, NimbusAuthenticator)
        cloudManager.login(cloudId)
        databaseManager.onLogin()
        if (syncEnabled) {
            startForegroundSync()
        }
    }

    private fun setSessionExpired(expired: Boolean) {
        inkspaceAccountPreferences.isSessionExpired = expired
        _sessionExpired.dispatchValue(LiveDataEvent(expired))
    }

    override fun onLogout() {
        // Cancels every WorkManager request the app has, not only sync work.
        workManager.cancelAllWork()
        ImageGenerator.reset()
        // Cloud and database logout happen only once the migration-on-update flag is set; the
        // scheduled work is cancelled either way.
        if (migrationOnUpdateCompleted) {
            cloudManager.logout()
        }
        stopBackgroundSync()
        stopForegroundSync()
        cloudService.cancelSync()
        if (migrationOnUpdateCompleted) {
            databaseManager.onLogout()
        }
        syncStatus.dispatchValue(NOT_LOGGED_IN)
    }

    override fun onSyncEnabledChanged() {
        if (syncEnabled) {
            startForegroundSync()
        } else {
            stopForegroundSync()
            syncStatus.dispatchValue(SYNC_DISABLED)
        }
    }

    private fun startBackgroundSync() {
        // Background sync uses the same guards as startOneTimeSync, but it fails silently instead
        // of publishing a status.
        if (syncEnabled && isLoggedIn() && userNimbusMigrationCompleted && !(sessionExpired.value?.peekContent() ?: false)) {
            val syncWork = PeriodicWorkRequest.Builder(NimbusCloudSyncWorker::class.java, BACKGROUND_SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES, BACKGROUND_SYNC_FLEX_INTERVAL_MINUTES, TimeUnit.MINUTES)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_SYNC_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS)
                    .setConstraints(workConstraints)
                    .build()
            // REPLACE cancels and re-enqueues the periodic job each time the app goes to the
            // background, restarting its period.
            workManager.enqueueUniquePeriodicWork(periodicWorkId, ExistingPeriodicWorkPolicy.REPLACE, syncWork)
        }
    }

    private fun stopBackgroundSync() {
        workManager.cancelUniqueWork(periodicWorkId)
    }

    private fun startForegroundSync() {
        if (isAppForeground()) {
            startOneTimeSync()
        }
    }

    private fun stopForegroundSync() {
        // Removing the pending runnable breaks the foreground chain that the status observer keeps
        // re-posting.
        foregroundSyncDelayer.removeCallbacks(foregroundScheduledRunnable)
        workManager.cancelAllWorkByTag(oneTimeWorkTag)
    }

    override fun startOneTimeSync() {
        // The main-thread rule is required because observeForever below may only be called on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (isLoggedIn()) {
                if (syncEnabled && userNimbusMigrationCompleted && !(sessionExpired.value?.peekContent() ?: false)) {
                    log.d("startOneTimeSync")

                    val syncWork = OneTimeWorkRequest.Builder(NimbusCloudSyncWorker::class.java)
                            .setConstraints(workConstraints)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_SYNC_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS)
                            .addTag(oneTimeWorkTag)
                            .build()
                    // KEEP drops this request if a one-time sync with the same name is already
                    // pending or running, so repeated calls do not stack jobs.
                    workManager.beginUniqueWork(oneTimeWorkId, ExistingWorkPolicy.KEEP, syncWork).enqueue()
                    // The tag observer is attached once and never removed, so it lives as long as
                    // the singleton.
                    if (oneTimeWorkLiveData == null) {
                        val liveData = workManager.getWorkInfosByTagLiveData(oneTimeWorkTag)
                        liveData.observeForever(foregroundSyncStatusObserver)
                        oneTimeWorkLiveData = liveData
                    }
                } else {
                    syncStatus.dispatchValue(SYNC_DISABLED)
                }
            } else {
                syncStatus.dispatchValue(NOT_LOGGED_IN)
            }
        } else {
            throw RuntimeException("startOneTimeSync should be called only from the main thread")
        }
    }

    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            //On app start-up onStart is also called
            log.d("onMoveToForeground")
            // Leaving the background cancels the periodic job so that it cannot run alongside the
            // foreground chain.
            stopBackgroundSync()
            startForegroundSync()
        }

        override fun onStop(owner: LifecycleOwner) {
            log.d("onMoveToBackground")
            stopForegroundSync()
            startBackgroundSync()
        }
    }

    /**
     * Both kinds of job require a connected network; without one, the work stays ENQUEUED.
     */
    private var workConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private var oneTimeWorkLiveData: LiveData<MutableList<WorkInfo>>? = null

    private val foregroundSyncStatusObserver: (Observer<MutableList<WorkInfo>>) = Observer {
        // Only the first WorkInfo under the one-time tag is examined.
        it?.firstOrNull()?.let { info ->
            log.d("WorkInfo changed ${info.toString()} , state = ${info.state.toString()} is isFinished = ${info.state.isFinished}")
            if (info.state == WorkInfo.State.ENQUEUED) {
                // ENQUEUED work combined with no network means the job is waiting for
                // connectivity, so the status shows SYNC_DISABLED.
                updateSyncIconWhenWaitingForNetwork()
            } else if (info.state.isFinished) {
                log.d("work finished, is app foreground = ${isAppForeground()}")
                // Unauthorized: the cloud session has expired
                if (info.state == WorkInfo.State.FAILED && info.outputData.getCloudErrorCode() == CLOUD_ERROR_UNAUTHORIZED) {
                    syncStatus.dispatchValue(SYNC_DISABLED)
                    setSessionExpired(true)
                    stopBackgroundSync()
                    stopForegroundSync()
                    // Returning here skips the re-post below, so no further foreground sync is
                    // scheduled after expiry.
                    return@let
                }
                if (isAppForeground()) {
                    // The foreground chain works like this: a job finishing at time t posts the
                    // runnable for t + 15 s, which enqueues the next job, whose own finish posts
                    // again.
                    foregroundSyncDelayer.postDelayed(foregroundScheduledRunnable, FOREGROUND_SYNC_INTERVAL_MILLISECONDS)
                }
            }
        }
    }

    // Last, as a started process calls onStart at once, which reads the properties above.
    init {
        // ProcessLifecycleOwner.get() and addObserver must be called on the main thread.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle
        processLifecycle.addObserver(processLifecycleObserver)
    }

    private fun updateSyncIconWhenWaitingForNetwork() {
        // Only a missing network changes the status; when the network is available, the value is
        // left as it was.
        if (!ConnectivityUtil.isNetworkAvailable(context)) {
            syncStatus.dispatchValue(SYNC_DISABLED)
        }
    }

}
