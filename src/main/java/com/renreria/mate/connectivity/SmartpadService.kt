/*
 * Keeps a foreground service running that holds a connection to an ink device for file transfer
 * and shows that transfer in one ongoing notification. A start command with ACTION_START_SERVICE
 * posts the notification, listens for the Stop broadcast and has DeviceConnectionController
 * connect in FILE_TRANSFER mode. FileTransferStatusEvents from SmartpadBus and app
 * foreground/background changes redraw the notification under the same NOTIFICATION_ID. Teardown
 * goes through cleanUp, which can be reached from onDestroy, the Stop broadcast, a cleared device
 * address, failed preconditions or any other start intent.
 */
package com.renreria.mate.connectivity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import com.renreria.mate.event.rxbus.FileTransferStatus
import com.renreria.mate.event.rxbus.FileTransferStatusEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.utils.SharedPreferencesSubscriber
import com.renreria.smartpad.utils.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class SmartpadService :
    LifecycleService() {
    companion object {
        const val NOTIFICATION_ID = 101
        const val NOTIFICATION_CHANNEL = "com.bravetec.montblanchub.connectivity.SmartpadService"
        const val ACTION_START_SERVICE =
            "com.bravetec.montblanchub.connectivity.SparkService.activate"

        const val ACTION_STOP_SERVICE =
            "com.bravetec.montblanchub.connectivity.SparkService.deactivate"

        const val DEBUG = false
        private val TAG = SmartpadService::class.java.simpleName
    }

    /**
     * Set only as the last step of cleanUp; once true, later cleanUp calls return at once.
     */
    private var disposed = false
    /**
     * True after the app process goes to the background outside REAL_TIME mode, and false again
     * when it returns while connected; it decides whether idle and finish notifications carry the
     * Stop action.
     */
    private var isBackground = false
    @Volatile
    private var isForegroundOn = false
    private lateinit var notificationManager: NotificationManager
    /**
     * Guards both registerReceiver and unregisterReceiver, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private var notificationReceiverRegistered = false
    /**
     * Replaced by every getServiceNotificationBuilder call; generateServiceNotification reads it
     * right after that call.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Lazy, so the controller is first built when something uses it, after the service Context is
     * attached.
     */
    private val connectionController: DeviceConnectionController by lazy {
        DeviceConnectionController(this)
    }

    /**
     * The function reference is passed the CompositeDisposable that registerEventListener adds its
     * bus subscription to.
     */
    private val rxBusSubscriber = RxBusSubscriber(::registerEventListener)

    private val connectivityChangeObserver = Observer<Boolean> {
        onConnectivityChanged(it)
    }

    private val onSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "deviceAddress") {//verify & cleanup
                // Only a removed or null deviceAddress tears the service down; changing it to
                // another address does nothing here.
                if (prefs.getString(key, null) == null) {
                    cleanUp()
                    AppServiceManager.setServiceStopped()
                }
            }
        }
    /**
     * Observes the whole app process through ProcessLifecycleOwner, not this service, so it fires
     * when any app UI becomes visible or hidden.
     */
    private val processLifecycleObserver = object : DefaultLifecycleObserver {

        override fun onStart(owner: LifecycleOwner) {
            // Only while the service is connected, between onCreate and cleanUp, is the
            // notification restored without the Stop action.
            if (SmartpadServiceState.isServiceConnected.value == true) {
                isBackground = false
                notificationManager.notify(
                    NOTIFICATION_ID,
                    getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), false).build()
                )
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            // In REAL_TIME mode the notification is left unchanged when the app goes to the
            // background.
            if (connectionController.connectivityMode == DeviceConnectionController.REAL_TIME) {
                return
            }

            // getBackgroundNotification defaults to cancellable, so in the background the
            // notification shows a Stop button.
            isBackground = true
            notificationManager.notify(NOTIFICATION_ID, getBackgroundNotification())
        }

    }

    /**
     * Receives the broadcast sent by the Stop action that addStopAction puts on the notification.
     */
    private val notificationBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when {
                intent.action == ACTION_STOP_SERVICE -> {
                    cleanUp()
                    AppServiceManager.setServiceStopped()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        Logger.LOG_ENABLED = DEBUG

        // Assigned before the channel is created and before any observer below can call notify on
        // it.
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        // Bound to this service's lifecycle.
        ConnectivityStateChangeReceiver(this).bindToLifecycle(this)
        registerEventListeners()

        // Built only for its effect of linking the listener to the device preferences for the span
        // of this lifecycle.
        SharedPreferencesSubscriber(
            onSharedPreferenceChangeListener,
            Preferences.getDevicePreferences(this),
            lifecycle
        )
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        // Observed with the service as owner; a false value ends in cleanUp through
        // onConnectivityChanged.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(this, connectivityChangeObserver)
        // The processLifecycleObserver checks this flag before redrawing the foreground
        // notification.
        SmartpadServiceState.isServiceConnected.value = true
    }

    override fun onDestroy() {
        cleanUp()
        super.onDestroy()
    }

    private fun cleanUp() {
        if (disposed) return

        // stopForeground(true) also removes the ongoing notification.
        stopSelf()
        stopForeground(true)
        if (notificationReceiverRegistered) {
            unregisterReceiver(notificationBroadcastReceiver)
            notificationReceiverRegistered = false
        }
        AppServiceManager.setServiceStopped()
        isForegroundOn = false
        connectionController.closeConnection()
        unregisterEventListeners()
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.removeObserver(connectivityChangeObserver)
        SmartpadServiceState.isServiceConnected.value = false
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processLifecycleObserver)
        // Set last, so a cleanUp that is reached again from onDestroy after an earlier teardown
        // does nothing.
        disposed = true
    }

    private fun registerEventListener(disposable: CompositeDisposable) {
        // Events are delivered on the main thread, and the subscription lives in the given
        // disposable until unsubscribe.
        SmartpadBus.registerEventMainThread(FileTransferStatusEvent::class.java, Consumer {
            updateFileTransferStatus(it)
        }, disposable)
    }

    private fun registerEventListeners() {
        rxBusSubscriber.subscribe()
        connectionController.getRxBusSubscriber().subscribe()
    }

    private fun unregisterEventListeners() {
        rxBusSubscriber.unsubscribe()
        connectionController.getRxBusSubscriber().unsubscribe()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; the channel is created once and reused
        // if it is already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL)
            if (notificationChannel == null) {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Any other intent tears the service down, including the null intent that follows a sticky
        // restart.
        if (intent?.action == ACTION_START_SERVICE) {
            initNotification()
            initializeController()
        } else {
            cleanUp()
        }
        // START_STICKY is returned in both branches.
        return START_STICKY
    }

    private fun initializeController() {
        // With no stored device info nothing connects, yet the foreground notification from
        // initNotification stays.
        val inkDeviceInfo = Preferences.getDevicePreferences(this).inkDeviceInfo
        inkDeviceInfo?.let {
            connectionController.connectivityMode = DeviceConnectionController.FILE_TRANSFER
            connectionController.connectDevice(it)
        }
    }

    private fun initNotification() {
        // startForeground comes first so the service is in the foreground before the receiver and
        // the connection are set up.
        startForeground(NOTIFICATION_ID, generateServiceNotification())
        isForegroundOn = true
        if (!notificationReceiverRegistered) {
            registerReceiver(notificationBroadcastReceiver, IntentFilter().apply {
                addAction(ACTION_STOP_SERVICE)
            })
            notificationReceiverRegistered = true
        }
    }

    private fun generateServiceNotification(): Notification {
        // The returned builder is ignored; the call is kept for its side effect of assigning
        // notificationBuilder.
        getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), false)
        return notificationBuilder.build()
    }

    private fun getServiceNotificationBuilder(
        text: String,
        cancellable: Boolean = true
    ): NotificationCompat.Builder {
        val intent: Intent?
        val packageManager = packageManager

        intent = packageManager.getLaunchIntentForPackage("com.bravetec.montblanchub")
        intent?.let {
            // Clearing the package leaves only the component to match the launcher activity.
            it.setPackage(null)
            it.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and update one
        // PendingIntent.
        val pendingIntent =
            PendingIntent.getActivity(
                applicationContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Each call makes a new builder, so progress or actions from earlier notifications do not
        // carry over.
        notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)
        notificationBuilder
            .setOngoing(true)
            .setLocalOnly(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentTitle(resources.getString(R.string.application_name))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setColor(ContextCompat.getColor(applicationContext, R.color.primary_color))
            .setSmallIcon(R.drawable.ic_stat)
            .setWhen(0)
            .setPriority(Notification.PRIORITY_MAX)

        // Only a cancellable notification gets the Stop button.
        if (cancellable) addStopAction(applicationContext, notificationBuilder)

        return notificationBuilder
    }

    private fun addStopAction(
        context: Context,
        notificationBuilder: NotificationCompat.Builder
    ) {
        // The bare action with no target is matched by the receiver registered in
        // initNotification.
        val intent:Intent = Intent(ACTION_STOP_SERVICE)

        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        notificationBuilder.addAction(
            R.drawable.btn_cancel,
            "Stop",
            pendingIntent
        )
    }

    private fun getProgressNotification(pageNumber: Int, pageCount: Int): Notification {
        // For page 3 of 10, the text is formatted with 3 and 10, and the bar below gets max 10 and
        // progress 3 as a determinate bar.
        val text = getString(R.string.note_transfer_progress_notification, pageNumber, pageCount)
        val builder = getServiceNotificationBuilder(text, false)
        builder.setProgress(pageCount, pageNumber, false)
        return builder.build()
    }

    /**
     * Passing isBackground means the Stop button appears on a finish notification only while the
     * app is in the background.
     */
    private fun getFinishNotification(success: Boolean): Notification {
        val text = if (success) {
            getString(R.string.note_transfer_completed_notification)
        } else {
            getString(R.string.note_transfer_failed_notification)
        }
        val builder = getServiceNotificationBuilder(text, isBackground)
        return builder.build()
    }

    private fun getBackgroundNotification(cancellable: Boolean = true): Notification {
        return getServiceNotificationBuilder(getString(R.string.spark_service_notification_text), cancellable).build()
    }

    private fun updateFileTransferStatus(event: FileTransferStatusEvent) {
        when (event.status) {
            FileTransferStatus.IDLE -> {
                // This is the idle notification, which has the Stop action only when the app is in
                // the background, the same rule as the finish notifications.
                notificationManager.notify(NOTIFICATION_ID, getBackgroundNotification(isBackground))
            }
            FileTransferStatus.IN_PROGRESS -> {
                updateProgressNotification(
                    event.currentPage, event.pageCount
                )
            }
            FileTransferStatus.FINISHED -> {
                notificationManager.notify(NOTIFICATION_ID, getFinishNotification(true))
            }
            FileTransferStatus.FAILED -> {
                notificationManager.notify(NOTIFICATION_ID, getFinishNotification(false))
            }
            else -> {
            }
        }
    }

    private fun updateProgressNotification(
        pageNumber: Int,
        pageCount: Int
    ) {
        val notification =
            getProgressNotification(pageNumber, pageCount)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun onConnectivityChanged(bluetoothAndLocationEnabled: Boolean) {
        // A true value does nothing here, so regained preconditions do not reconnect a service
        // that was torn down.
        if (bluetoothAndLocationEnabled.not()) {
            cleanUp()
        }
    }
}
