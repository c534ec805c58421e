/*
 * Pairs the app with an ink device of a requested type. It scans for that type, gathers each new
 * device once into an observable list, then connects. The connection starts on its own when only
 * one device shows up before the single-device timer fires, or through connectWithDevice when the
 * user picks one. Connection progress comes back as device events, and PairingTimeoutHandler
 * timers move between the scan, single-device, select-device and connection phases. Scanning
 * always waits for licence initialisation, and every outcome is reported through a weakly held
 * PairDeviceCallback.
 */
package com.renreria.mate.connectivity.pairing

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renreria.cdl.InkDevice
import com.renreria.cdl.InkDeviceInfo
import com.renreria.cdl.InkDeviceScanner
import com.renreria.cdl.callbacks.ConnectionCallback
import com.renreria.cdl.callbacks.EventCallback
import com.renreria.cdl.callbacks.OnCompleteCallback
import com.renreria.cdl.deviceservices.DeviceServiceType
import com.renreria.cdl.deviceservices.EventDeviceService
import com.renreria.cdl.enums.InkDeviceEvent
import com.renreria.cdl.enums.InkDeviceProperty
import com.renreria.cdl.enums.InkDeviceStatus
import com.renreria.cdl.enums.InkDeviceType
import com.renreria.cdl.enums.UserAction
import com.renreria.mate.connectivity.DevicePropertiesRetrievedCallback
import com.renreria.mate.connectivity.Licence
import com.renreria.mate.connectivity.MateInkDeviceFactory
import com.renreria.mate.connectivity.utils.DeviceUtils
import com.renreria.mate.extensions.notifyObservers
import com.renreria.mate.util.WLog
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DevicePairingController(private val context: Context, callback: PairDeviceCallback) {

    val log = WLog(this, true)

    /**
     * Licence setup starts as soon as the controller is built; startScanner joins this job, so no
     * scan is created before it finishes.
     */
    private val licenceInitializer = GlobalScope.launch { Licence.initialize(context) }

    private var currentlyScanning: Boolean = false

    /**
     * Set by startScanner before any scanner exists, so scannerCallback reads it only after it has
     * been assigned.
     */
    private lateinit var deviceTypeToScanFor: InkDeviceType

    /**
     * Addresses accepted during the current scan, used to ignore repeat reports of the same
     * device; stopScanner clears it.
     */
    private val detectedDevices = HashSet<String>()

    /**
     * Held weakly so the controller does not keep the receiver alive; once it is collected, every
     * notification is dropped without error.
     */
    private val callbackRef: WeakReference<PairDeviceCallback> = WeakReference(callback)

    private var inkDeviceScanner: InkDeviceScanner? = null

    private var selectedDevice: InkDeviceInfo? = null

    private var inkDevice: InkDevice? = null
    private var eventDeviceService: EventDeviceService? = null

    /**
     * True only between a CONNECTED status and a disconnect, and onDeviceDisconnected uses it to
     * decide whether to cancel the connection timer.
     */
    private var isConnected = false

    /**
     * Starts as an empty list so that value?.add succeeds; entries are added in place and
     * observers are then told through notifyObservers.
     */
    val devicesFound = MutableLiveData<ArrayList<InkDeviceInfo>>().apply { value = arrayListOf() }

    /**
     * True while a deleteAllFiles request is pending; onResetMemoryFinished clears it after
     * notifying the callback.
     */
    var deleteAllFilesRunning = false

    private val deviceEventCallback = object : EventCallback {
        override fun onUserActionExpected(userAction: UserAction?) {
            log.d("EventCallback onUserActionExpected $userAction")
            when (userAction) {
                // The device now waits on the user, so the connection timer is cancelled; any
                // later expiry comes from the device as CONNECTION_CONFIRMATION_TIMEOUT.
                UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION -> {
                    callbackRef.get()?.onTapToConfirmExpected()
                    timeoutHandler.cancelDeviceConnectionTimeout()
                }
            }
        }

        override fun onEvent(event: InkDeviceEvent?, value: Any?) {
            log.d("EventCallback onEvent $event, value $value")
            if (event != null) {
                when (event) {
                    // Relies on the event value being an InkDeviceStatus for this event type.
                    InkDeviceEvent.STATUS_CHANGED -> onStatusChanged(value as InkDeviceStatus)
                    InkDeviceEvent.CONNECTION_CONFIRMATION_TIMEOUT -> {
                        // The device is disposed and unsubscribed before the callback hears about
                        // the timeout.
                        disconnectWithDevice(true)
                        callbackRef.get()?.onConnectionTimeout()
                    }

                }
            }
        }

        override fun onUserActionCompleted(userAction: UserAction?, success: Boolean) {
            log.d("onUserActionCompleted userAction = $userAction, success = $success")
        }
    }

    private val timeoutCallback = object : PairingTimeoutHandler.TimeoutCallback {
        override fun onScanTimeOut() {
            stopScanner()
            callbackRef.get()?.onScannerTimeout()
        }

        override fun onDeviceConnectionTimeOut() {
            callbackRef.get()?.onConnectionTimeout()
        }

        // Fires when only one matching device was seen; the scan is stopped and that device is
        // connected without user selection.
        override fun onSingleDeviceTimeOut(device: InkDeviceInfo) {
            stopScanner()
            connectWithDevice(device)
        }

        override fun onSelectDeviceTimeout() {
            callbackRef.get()?.onConnectionTimeout()
        }
    }

    private fun onStatusChanged(status: InkDeviceStatus) {
        when (status) {
            InkDeviceStatus.CONNECTED -> onDeviceConnected()
            InkDeviceStatus.DISCONNECTED -> onDeviceDisconnected()
            else -> {
                // we dont do anything when we get another status
            }
        }
    }

    /**
     * Built after timeoutCallback because property initialisers run in order and the handler needs
     * that object at construction.
     */
    private val timeoutHandler = PairingTimeoutHandler(timeoutCallback)

    interface PairDeviceCallback {
        fun onPairingSucceeded()
        fun onScannerTimeout()
        fun onDeviceDisconnected()
        fun onDevicesFound()
        fun onConnectionTimeout()
        fun onTapToConfirmExpected()
        fun onResetMemoryFinished(success: Boolean)
    }

    /**
     * Example: the first matching new address makes the set size 1 and arms the single-device
     * timer. A second makes it 2, cancels that timer, reports onDevicesFound and arms the select
     * timer. A third calls scheduleSelectDeviceTimeout again. Every accepted device cancels the
     * scan timeout.
     */
    private val scannerCallback: (InkDeviceInfo) -> Unit = { deviceInfo ->
        if (deviceTypeToScanFor == deviceInfo.deviceType && !detectedDevices.contains(deviceInfo.address)) {
            detectedDevices.add(deviceInfo.address)
            log.d("device Found")
            devicesFound.value?.add(deviceInfo)
            devicesFound.notifyObservers()
            timeoutHandler.cancelScannerTimeout()
            if (detectedDevices.size == 1) {
                timeoutHandler.scheduleSingleDeviceTimeout(deviceInfo)
            } else if (detectedDevices.size > 1) {
                callbackRef.get()?.onDevicesFound()
                timeoutHandler.cancelSingleDeviceTimeout()
                timeoutHandler.scheduleSelectDeviceTimeout()
            }
        }
    }

    fun startScanner(deviceTypeToScanFor: InkDeviceType) {
        log.d("startScanner()")
        this.deviceTypeToScanFor = deviceTypeToScanFor
        // The device type is replaced at once, but the currentlyScanning guard ignores repeat
        // calls during an active scan, so a running scanner starts filtering by the new type.
        GlobalScope.launch(Dispatchers.Main) {
            licenceInitializer.join()
            if (!currentlyScanning) {
                currentlyScanning = true
                timeoutHandler.scheduleScannerTimeout()
                inkDeviceScanner = InkDeviceScanner(context).apply {
                    scan(InkDeviceScanner.Callback {
                        scannerCallback.invoke(it)
                    })
                }
            }
        }
    }

    /**
     * Resets all scan state so that a following startScanner begins with no known devices.
     */
    fun stopScanner() {
        log.d("stopScanner()")
        timeoutHandler.cancelScannerTimeout()
        inkDeviceScanner?.stop()
        inkDeviceScanner = null
        devicesFound.value?.clear()
        detectedDevices.clear()
        currentlyScanning = false
    }

    /**
     * A choice has been made, so the select timer stops and the connection timer starts;
     * onDeviceConnected or a tap-to-confirm request cancels it.
     */
    fun connectWithDevice(deviceInfo: InkDeviceInfo) {
        timeoutHandler.cancelSelectDeviceTimeout()
        timeoutHandler.scheduleDeviceConnectionTimeout()
        selectedDevice = deviceInfo
        inkDevice = MateInkDeviceFactory.createClient(context, deviceInfo).apply {
            // Subscribing before connect lets status events raised during connection reach
            // deviceEventCallback.
            subscribeForEvents(this)
            connect(deviceInfo, DeviceUtils.getAppId(context), true, object : ConnectionCallback {
                override fun onConnected() {
                    log.i("onConnected")
                }
            })
        }
    }

    /**
     * With false, only the local references and flag are cleared; the event subscription and the
     * device are left as they are.
     */
    fun disconnectWithDevice(disposeDevice: Boolean) {
        log.i("disconnectWithDevice disposeDevice: $disposeDevice")
        if (disposeDevice) {
            eventDeviceService?.unsubscribe()
            eventDeviceService = null
            inkDevice?.dispose()
        }
        inkDevice = null
        isConnected = false
    }

    /**
     * Stops scanning, drops the device, then cancels all remaining timers.
     */
    fun reset(disposeDevice: Boolean) {
        stopScanner()
        disconnectWithDevice(disposeDevice)
        timeoutHandler.cancel()
    }

    /**
     * With no device, failure is reported at once and the flag is cleared again straight away.
     */
    fun resetDeviceMemory() {
        deleteAllFilesRunning = true
        if (inkDevice != null) {
            inkDevice?.deleteAllFiles(object : OnCompleteCallback {
                override fun onComplete(isSuccessful: Boolean) {
                    onResetMemoryFinished(isSuccessful)
                }
            })
        } else {
            onResetMemoryFinished(false)
        }
    }

    private fun onResetMemoryFinished(isSuccessful: Boolean) {
        callbackRef.get()?.onResetMemoryFinished(isSuccessful)
        deleteAllFilesRunning = false
    }

    /**
     * Success is reported only after the properties come back and the selected device has been
     * stored, not on the status change alone.
     */
    private fun onDeviceConnected() {
        log.i("onDeviceConnected")
        isConnected = true
        timeoutHandler.cancelDeviceConnectionTimeout()
        inkDevice?.getProperties(DevicePropertiesRetrievedCallback.deviceInfoProperties, object : DevicePropertiesRetrievedCallback(context) {
            override fun onPropertiesRetrieved(properties: TreeMap<InkDeviceProperty, Any>) {
                log.i("onPropertiesRetrieved")
                selectedDevice?.let { preferences.setInkDeviceInfo(it) }
                super.onPropertiesRetrieved(properties)
                callbackRef.get()?.onPairingSucceeded()
            }
        })
    }

    /**
     * The callback hears about every DISCONNECTED status, even one that arrives before a
     * connection was made.
     */
    private fun onDeviceDisconnected() {
        callbackRef.get()?.onDeviceDisconnected()
        if (isConnected) {
            timeoutHandler.cancelDeviceConnectionTimeout()
            isConnected = false
        }
    }

    private fun subscribeForEvents(inkDevice: InkDevice) {
        // If the service is not an EventDeviceService, the safe cast yields null and no events
        // arrive, so only the timers drive the outcome.
        eventDeviceService = inkDevice.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE) as? EventDeviceService
        eventDeviceService?.subscribe(deviceEventCallback)
    }
}
