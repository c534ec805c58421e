/*
 * Drives what a device button shows from stored device preferences, a connectivity precondition
 * flag and two `Handler` timers. A change to the battery status or sync-time preference marks the
 * device CONNECTED and posts a switching task. After a timeout, that task drops the icon to
 * DISCONNECTED or NOT_PAIRED, and a SEARCHING state times out the same way. Lifecycle resume
 * re-evaluates the state from the clock and stored times, while stop cancels both timers. A bus
 * event or a timed-out search can show a one-shot manual-sync dialog.
 */
package com.renreria.mate.controller

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.renreria.mate.R
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.dialog.LibraryDialogFragment
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.rxbus.DisplayManualSyncDialogEvent
import com.renreria.mate.event.rxbus.LibraryBus
import com.renreria.mate.event.rxbus.RegisterEventCallback
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.utils.SharedPreferencesSubscriber
import com.renreria.mate.view.DeviceStatefulButton
import io.reactivex.disposables.CompositeDisposable
import kotlin.properties.Delegates

class DeviceButtonController(private val context: Context,
                             lifecycle: Lifecycle,
                             internal val deviceStatefulButton: DeviceStatefulButton,
                             private val fragmentManager: FragmentManager) {

    /**
     * The observer runs only on a real change. Leaving SEARCHING or CONNECTED cancels the queued
     * switch runnable so it cannot fire for a stale state. SEARCHING to NOT_PAIRED is the
     * timed-out-search path, where the dialog appears if the runnable set `showManualSync`.
     */
    var state: DeviceStatefulButton.State by Delegates.observable(DeviceStatefulButton.State.NOT_PAIRED) { _, oldState, newState ->
        if (newState != oldState) {
            when (oldState) {
                DeviceStatefulButton.State.SEARCHING -> {
                    removeSwitchingTask()
                    if (newState == DeviceStatefulButton.State.NOT_PAIRED) {
                        displayManualSync()
                    }
                }
                DeviceStatefulButton.State.CONNECTED -> {
                    removeSwitchingTask()
                }
                else -> {
                }
            }
            deviceStatefulButton.setState(newState, lastBatteryLevel)
        }
    }
    /**
     * `Delegates.observable` calls this on every assignment, even with the same value. True paints
     * CONNECTED on the button without touching `state`, so the `state` observer does not run.
     * False falls through to `checkResumeState`, which may start a search.
     */
    private var isRecentlyConnected: Boolean by Delegates.observable(true) { _, _, newValue ->
        if (newValue) {
            deviceStatefulButton.setState(DeviceStatefulButton.State.CONNECTED, lastBatteryLevel)
        } else {
            checkResumeState()
        }
    }
    private val pairDeviceIconSwitcher = Handler()
    private val checkConnectionHandler = Handler()
    /**
     * Both timeouts are milliseconds, since they are added to `System.currentTimeMillis()` values.
     */
    private val searchingDeviceTimeout: Long = context.resources.getInteger(R.integer.searching_device_timeout).toLong()
    private val connectedDeviceTimeout: Long = context.resources.getInteger(R.integer.connected_device_timeout).toLong()
    private val devicePreferences: DevicePreferences = Preferences.getDevicePreferences(context)
    private var isResumed = false
    /**
     * These flags mirror whether each runnable is queued, so repeated resumes do not post
     * duplicates.
     */
    private var connectionTaskPosted = false
    private var switchingTaskPosted = false
    private var showManualSync = false
    /**
     * Zero reads as long ago, so the elapsed checks in `checkResumeState` pass. `refreshState`
     * resets both to zero on a connection error.
     */
    private var startSearchingTime: Long = 0
    private var startConnectedTime: Long = 0
    private val hasDisconnectedState: Boolean
        get() = !devicePreferences.isLegacyDevice
    internal val lastBatteryLevel: Int
        get() = devicePreferences.deviceLastBatteryLevel
    private val isDevicePaired: Boolean
        get() = !(devicePreferences.deviceAddress.isNullOrEmpty())
    private val storedPairingDate: Long
        get() = devicePreferences.deviceLastConnectedTime
    /**
     * Does nothing when unpaired. A device without a disconnected state that was still SEARCHING
     * arms the manual-sync flag, and the following move to NOT_PAIRED shows the dialog through the
     * `state` observer.
     */
    private val changeDevicePairIconRunnable = Runnable {
        if (isDevicePaired) {
            if (!hasDisconnectedState && state == DeviceStatefulButton.State.SEARCHING && Preferences.getAppPreferences(context).showManualSyncDialog()) {
                showManualSync = true
            }
            state = if (hasDisconnectedState) DeviceStatefulButton.State.DISCONNECTED else DeviceStatefulButton.State.NOT_PAIRED
        }

    }
    /**
     * Clears the flag first so `checkConnectionTimeRemaining` is free to post again.
     */
    private val checkConnectionRunnable = Runnable {
        connectionTaskPosted = false
        checkConnectionTimeRemaining()
    }

    private val onSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // Any preference change with no stored address means unpaired.
            if (sharedPreferences.getString("deviceAddress", null) == null) {
                state = DeviceStatefulButton.State.NOT_PAIRED
            } else {
                if (key == "deviceLastBatteryStatus" || key == "deviceLastSyncTime") {
                    // CONNECTED to CONNECTED is no change, so the observer does not cancel
                    // anything. The explicit remove-then-post restarts the timer with a fresh
                    // `startConnectedTime` and keeps a single queued runnable.
                    state = DeviceStatefulButton.State.CONNECTED
                    removeSwitchingTask()
                    postSwitchingTask()
                }
            }
        }
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            isResumed = true
            refreshState()
        }

        override fun onStop(owner: LifecycleOwner) {
            removeSwitchingTask()
            removeCheckConnectionTask()
        }
    }

    init {
        // The observer pushes only changes, so the first state is put on the button here.
        deviceStatefulButton.setState(state, lastBatteryLevel)
        lifecycle.addObserver(lifecycleObserver)
        // Both subscribers receive the lifecycle; the listener and the bus callback are handed
        // over here.
        SharedPreferencesSubscriber(onSharedPreferenceChangeListener, devicePreferences, lifecycle)
        RxBusSubscriber(RegisterEventCallback { registerEventListeners(it) }, lifecycle)
    }

    /**
     * Paired devices go through `updateState` only when the precondition flag is exactly true, so
     * a null value counts as an error.
     */
    fun refreshState() {
        when {
            !isDevicePaired -> state = DeviceStatefulButton.State.NOT_PAIRED

            SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value == true -> updateState()

            else -> {
                startSearchingTime = 0
                startConnectedTime = 0
                state = DeviceStatefulButton.State.CONNECTION_ERROR
            }
        }
    }

    private fun updateState() {
        when (state) {
            DeviceStatefulButton.State.CONNECTED -> checkConnectionTimeout()
            DeviceStatefulButton.State.SEARCHING -> checkSearchTimeout()
            DeviceStatefulButton.State.NOT_PAIRED,
            DeviceStatefulButton.State.CONNECTION_ERROR,
            DeviceStatefulButton.State.DISCONNECTED -> {
                if (!connectionTaskPosted) {
                    checkConnectionTimeRemaining()
                }
            }
            else -> {
            }
        }
    }

    private fun checkConnectionTimeout() {
        if (!switchingTaskPosted && !isRecentlyConnected) {
            // Example: started at 10_000, timeout 5_000, now 12_000 gives 3_000 ms. At now 20_000
            // it gives -5_000, clamped to 0, so the switch runs on the next loop.
            val delay = startConnectedTime + connectedDeviceTimeout - System.currentTimeMillis()
            pairDeviceIconSwitcher.postDelayed(changeDevicePairIconRunnable, if (delay <= 0) 0 else delay)
        }
    }

    private fun checkSearchTimeout() {
        if (!switchingTaskPosted) {
            val delay = startSearchingTime + searchingDeviceTimeout - System.currentTimeMillis()
            pairDeviceIconSwitcher.postDelayed(changeDevicePairIconRunnable, if (delay <= 0) 0 else delay)
        }
    }

    private fun checkConnectionTimeRemaining() {
        val currentTime = System.currentTimeMillis()
        // `storedPairingDate` is persisted by `postSwitchingTask`, so this survives recreation.
        // Example: stored 100_000, timeout 60_000, now 130_000 gives delay 30_000. The controller
        // stays recently connected and rechecks at expiry. At now 170_000, the delay is negative,
        // and setting false calls `checkResumeState`.
        val delay = storedPairingDate + connectedDeviceTimeout - currentTime
        isRecentlyConnected = delay >= 0
        if (isRecentlyConnected) {
            checkConnectionHandler.postDelayed(checkConnectionRunnable, delay)
            connectionTaskPosted = true
        }
    }

    internal fun checkResumeState() {
        if (state != DeviceStatefulButton.State.SEARCHING) {
            val currentTime = System.currentTimeMillis()
            // A new search needs both timeouts to have passed since the last search start.
            // Example: start 0 always passes. With start 50_000 and timeouts of 30_000 each, the
            // clock must pass 110_000.
            val isSearchTimeoutElapsed = (currentTime - (startSearchingTime + searchingDeviceTimeout + connectedDeviceTimeout)) > 0
            val isConnectedTimeoutElapsed = (currentTime - (startConnectedTime + connectedDeviceTimeout)) > 0
            if (isSearchTimeoutElapsed && isConnectedTimeoutElapsed) {
                state = DeviceStatefulButton.State.SEARCHING
                postSwitchingTask()
            }
        }
    }

    /**
     * Stamps the start time that the timeout checks later subtract from. CONNECTED also persists
     * it as the last connected time. Other states post with no delay.
     */
    private fun postSwitchingTask() {
        val delay: Long
        when (state) {
            DeviceStatefulButton.State.SEARCHING -> {
                startSearchingTime = System.currentTimeMillis()
                delay = searchingDeviceTimeout
            }
            DeviceStatefulButton.State.CONNECTED -> {
                startConnectedTime = System.currentTimeMillis()
                delay = connectedDeviceTimeout
                devicePreferences.deviceLastConnectedTime = startConnectedTime
            }
            else -> delay = 0
        }
        pairDeviceIconSwitcher.postDelayed(changeDevicePairIconRunnable, delay)
        switchingTaskPosted = true
    }

    /**
     * `removeCallbacks` is harmless when nothing is queued, so callers invoke it unconditionally.
     */
    internal fun removeSwitchingTask() {
        pairDeviceIconSwitcher.removeCallbacks(changeDevicePairIconRunnable)
        switchingTaskPosted = false
    }

    private fun removeCheckConnectionTask() {
        checkConnectionHandler.removeCallbacks(checkConnectionRunnable)
        connectionTaskPosted = false
    }

    /**
     * One-shot: the flag is cleared after showing, so repeated bus events or state changes show
     * the dialog once per armed search.
     */
    internal fun displayManualSync() {
        if (showManualSync) {
            LibraryDialogFragment.newInstance(DialogType.MANUAL_SYNC).show(fragmentManager, null)
            showManualSync = false
        }
    }

    /**
     * The registration is added to the given `CompositeDisposable`, whose lifetime is managed by
     * `RxBusSubscriber` together with the lifecycle.
     */
    private fun registerEventListeners(eventDisposables: CompositeDisposable) {
        LibraryBus.registerEvent(DisplayManualSyncDialogEvent::class.java, Runnable {
            displayManualSync()
        }, eventDisposables)
    }
}
