/*
 * Drives the Smartpad service from Bluetooth state, location mode and the service-enabled setting
 * for as long as a lifecycle owner lives. bindToLifecycle observes the preconditions LiveData and
 * the enabled-event LiveData, and each one starts or stops the service through AppServiceManager.
 * A lifecycle observer registers this receiver for the two broadcasts on start and unregisters it
 * on stop. onReceive hands each broadcast to SmartpadConnectivityState, whose preconditions
 * LiveData then fires the observers. Each call to bindToLifecycle adds a fresh set of observers.
 */
package com.renreria.mate.connectivity

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.renreria.mate.event.LiveDataEvent

class ConnectivityStateChangeReceiver(private val context: Context) : BroadcastReceiver() {

    companion object {
        private const val DEBUG = false
        private const val TAG: String = "ConnectivityReceiver"
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner) {
        // Loads the current states before observing, so the first value delivered reflects the
        // device's real condition.
        SmartpadConnectivityState.initStates(context)

        // If preconditions hold but the service is disabled, nothing happens; stopping depends
        // only on the preconditions.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(lifecycleOwner, Observer { conditionsSatisfied ->
            if (conditionsSatisfied && SmartpadServiceState.serviceEnabled) {
                AppServiceManager.startSmartpadService(context)
            } else if (!conditionsSatisfied) {
                AppServiceManager.stopSmartpadService(context)
            }
        })

        val serviceEnabledLiveData: LiveData<LiveDataEvent<Boolean>?> = SmartpadServiceState.serviceEnabledLiveData
        serviceEnabledLiveData.observe(lifecycleOwner, Observer { it?.let(this::onSmartpadServiceEnabled) })

        val observer: DefaultLifecycleObserver = object : DefaultLifecycleObserver {

            override fun onStart(owner: LifecycleOwner) {
                // Broadcasts are not received while stopped, so the states are read again before
                // registering.
                SmartpadConnectivityState.initStates(context)
                val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                filter.addAction(LocationManager.MODE_CHANGED_ACTION)
                context.registerReceiver(this@ConnectivityStateChangeReceiver, filter)

                // Unlike the check in AppServiceManager, an unknown (null) precondition value does
                // not trigger a start here.
                if (SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value == true
                    && SmartpadServiceState.serviceEnabled
                ) {
                    AppServiceManager.startSmartpadService(context)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                try {
                    // unregisterReceiver throws IllegalArgumentException if onStart never
                    // registered this receiver.
                    context.unregisterReceiver(this@ConnectivityStateChangeReceiver)
                } catch (ignored: IllegalArgumentException) {
                    // Receiver was not registered, nothing to do
                }

            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
    }

    private fun onSmartpadServiceEnabled(event: LiveDataEvent<Boolean>) {
        // The value is acted on only when contentIfNotHandled yields non-null.
        val enabled: Boolean? = event.contentIfNotHandled

        if (enabled != null) {
            var conditionsSatisfied: Boolean =
                SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value == true

            // If the service is enabled but the preconditions are false or unknown, neither branch
            // runs.
            if (enabled && conditionsSatisfied) {
                AppServiceManager.startSmartpadService(context)

            } else if (!enabled) {
                AppServiceManager.stopSmartpadService(context)
            }
        }
    }

    /**
     * Actions other than these two are ignored; the broadcast's context, not the field, is passed
     * on.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                SmartpadConnectivityState.onBluetoothIntentReceived(intent)
            }
            LocationManager.MODE_CHANGED_ACTION -> {
                SmartpadConnectivityState.onLocationStateChangeReceived(context)
            }
        }
    }
}
