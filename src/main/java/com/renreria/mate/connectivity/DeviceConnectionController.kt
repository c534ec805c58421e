/*
 * Keeps one ink device connection and switches it between file transfer and real-time (live) mode,
 * driven by device status changes, button presses and bus events. connectDevice builds the device
 * with a file-transfer and a live-mode controller and subscribes to its events and alerts. It then
 * either starts transfer at once or calls connect, after which a CONNECTED status fetches
 * properties and picks the mode. connectivityMode, liveModeRequested and inkDevice are shared
 * state read by handlers that can arrive in any order. A live request first disables file
 * transfer, and the mode becomes REAL_TIME only when that completes. closeConnection tears down
 * according to the current mode and ends in dispose.
 */
package com.renreria.mate.connectivity

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.renreria.cdl.InkDevice
import com.renreria.cdl.InkDeviceInfo
import com.renreria.cdl.callbacks.AlertsCallback
import com.renreria.cdl.callbacks.ConnectionCallback
import com.renreria.cdl.callbacks.OnCompleteCallback
import com.renreria.cdl.callbacks.SetPropertyCallback
import com.renreria.cdl.deviceservices.DeviceServiceType
import com.renreria.cdl.deviceservices.EventDeviceService
import com.renreria.cdl.deviceservices.InkDeviceService
import com.renreria.cdl.enums.InkDeviceAlert
import com.renreria.cdl.enums.InkDeviceError
import com.renreria.cdl.enums.InkDeviceProperty
import com.renreria.cdl.enums.InkDeviceStatus
import com.renreria.cdl.exceptions.DeviceIsBusyException
import com.renreria.mate.connectivity.utils.DeviceUtils
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.event.rxbus.DisableLiveModeEvent
import com.renreria.mate.event.rxbus.DisconnectDeviceEvent
import com.renreria.mate.event.rxbus.LiveModeBus
import com.renreria.mate.event.rxbus.LiveModeStatusEvent
import com.renreria.mate.event.rxbus.RequestLiveModeEvent
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.event.rxbus.SmartpadForgetDevice
import com.renreria.mate.event.rxbus.SmartpadPairedToAnotherDevice
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.TreeMap
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

/**
 * This class is responsible for handling the device connection and switching between file transfer and real time mode. It changes the connectivityMode
 * for different request events like REQUEST_START, EXIT etc.
 */
class DeviceConnectionController(val context: Context): DeviceEventCallback.OnDeviceButtonPressListener, DeviceEventCallback.OnStatusChangedListener {

    /**
     * Source of device type, device name, stored note size and legacy status, read by most
     * handlers below.
     */
    private val preferences: DevicePreferences = Preferences.getDevicePreferences(context)

    /**
     * Both controllers are created in connectDevice and stay null before it, so every use goes
     * through a null-safe call.
     */
    private var liveModeController: LiveModeConnectionController? = null
    private var fileTransferController: FileTransferController? = null

    /**
     * Assigned at the end of connectDevice; cleared by dispose and by disconnectAndForgetDevice.
     */
    private var inkDevice: InkDevice? = null
    private var eventDeviceService: EventDeviceService? = null

    private var deviceEventCallback: DeviceEventCallback? = null

    /**
     * Set only by dispose; once true, closeConnection skips all teardown.
     */
    private var disposed = false

    //Indicates if live mode request is made
    private var liveModeRequested = false

    /**
     * Starts as NOT_INITIALIZED. It becomes FILE_TRANSFER after properties arrive or after a live
     * exit with no pending request, and REAL_TIME once file transfer is disabled for a live
     * request. The observer only logs, and DEBUG is false.
     */
    @ConnectionMode
    var connectivityMode by Delegates.observable(NOT_INITIALIZED) { _: KProperty<*>, oldValue: Int, newValue: Int ->
        if(DEBUG) {
            Log.i(TAG, "connectivityMode changed oldValue : " + oldValue + " newValue " + newValue)
        }
    }

    /**
     * Shared by handleDeviceConnected. After the base class handles the properties, it marks
     * FILE_TRANSFER and starts the transfer, so each reconnect in FILE_TRANSFER or NOT_INITIALIZED
     * restarts it.
     */
    private val getPropertiesCallback = object : DevicePropertiesRetrievedCallback(context) {
        override fun onPropertiesRetrieved(properties: TreeMap<InkDeviceProperty, Any>) {
            super.onPropertiesRetrieved(properties)
            connectivityMode = FILE_TRANSFER
            fileTransferController?.requestFileTransfer()
        }
    }

    /**
     * Hands a CompositeDisposable to registerEventListeners, so the bus handlers live only as long
     * as that disposable.
     */
    private val rxBusSubscriber = RxBusSubscriber(::registerEventListeners)

    /**
     * Maps two SmartpadBus and two LiveModeBus events to handlers, all added to the same
     * disposable so they are cleared together.
     */
    private fun registerEventListeners(compositeDisposable: CompositeDisposable) {
        SmartpadBus.registerEvent(LiveModeStatusEvent::class.java, Consumer {  onLiveModeStatusEvent(it)}, compositeDisposable)
        SmartpadBus.registerEvent(DisconnectDeviceEvent::class.java, Consumer { onDisconnectDeviceEvent() }, compositeDisposable)
        LiveModeBus.registerEvent(RequestLiveModeEvent::class.java, Consumer {  onRequestLiveModeEvent()}, compositeDisposable)
        LiveModeBus.registerEvent(DisableLiveModeEvent::class.java, Consumer { onDisableLiveModeEvent() }, compositeDisposable)
    }

    fun connectDevice(deviceInfo: InkDeviceInfo) {
        if (DEBUG) {
            Log.d(TAG, "connect device")
        }
        val appId = DeviceUtils.getAppId(context)
        //Create an InkDevice based on selected deviceInfo
        val inkDevice = MateInkDeviceFactory.createClient(context, deviceInfo)

        // Both controllers share the new inkDevice, and each connectDevice call replaces the
        // previous pair.
        fileTransferController = FileTransferController(context, inkDevice)
        liveModeController = LiveModeConnectionController(context, inkDevice)

        // Subscribing before connect lets the later CONNECTED status reach onStatusChanged.
        subscribeForEvents(inkDevice)
        subscribeForAlerts(inkDevice)

        // On this path file transfer starts directly, without the property fetch, and
        // connectivityMode is left unchanged.
        if (inkDevice.status == InkDeviceStatus.CONNECTED) {
            if (DEBUG) {
                Log.d(TAG, "connectDevice inkDevice is already connected")
            }

            //Starts file transfer right away
            fileTransferController?.requestFileTransfer()
        } else {
            //Device connection is called to start device detection
            inkDevice.connect(deviceInfo, appId, false, object : ConnectionCallback {
                // Left empty because mode handling runs from the CONNECTED status delivered
                // through DeviceEventCallback.
                override fun onConnected() {
                    //Nothing to handle here
                }
            })
        }
        this.inkDevice = inkDevice
    }

    fun closeConnection() {
        if (DEBUG) {
            Log.d(TAG, "disconnect device")
        }
        if(!disposed) {
            eventDeviceService?.unsubscribe()
            eventDeviceService = null

            // FILE_TRANSFER disables transfer and disposes on completion, or disposes at once via
            // the elvis if there is no controller. REAL_TIME exits live mode with disposal, and
            // any other mode disposes immediately.
            when(connectivityMode) {
                FILE_TRANSFER -> {
                    fileTransferController?.disableFileTransfer(object : OnCompleteCallback {
                    override fun onComplete(complete: Boolean?) {
                        dispose()
                    }
                }) ?: dispose()}
                // isDisconnectedByDevice = true keeps the exit path from restarting file transfer
                // on a legacy device.
                REAL_TIME -> requestLiveModeExit(isDisconnectedByDevice = true, shouldDispose = true)
                else -> dispose()
            }
        }
    }

    /**
     * Skips the device dispose if the device is already disposed, then always drops the reference
     * and sets the flag.
     */
    private fun dispose() {
        if (inkDevice != null && !(inkDevice!!.isDisposed)) {
            inkDevice?.dispose()
        }
        inkDevice = null
        disposed = true
    }

    /**
     * Acts only after startLiveModeRequest has switched the mode to REAL_TIME; earlier requests
     * are ignored.
     */
    private fun onRequestLiveModeEvent() {
        if (connectivityMode == REAL_TIME) {
            onStartLiveMode()
        }
    }

    private fun onDisableLiveModeEvent() {
        requestLiveModeExit()
    }

    private fun onDisconnectDeviceEvent() {
        closeConnection()
    }

    /**
     * Handles the live mode status events published on the SmartpadBus
     * @param liveModeRequestStatus
     */
    private fun onLiveModeStatusEvent(liveModeRequestStatus: LiveModeStatusEvent) {
        // EXIT clears the pending flag before exiting, so the exit resets legacy transfer state
        // and returns the mode to FILE_TRANSFER. Other event values are ignored.
        when (liveModeRequestStatus) {
            LiveModeStatusEvent.REQUEST_START -> startLiveModeRequest()
            LiveModeStatusEvent.EXIT -> {
                liveModeRequested = false
                requestLiveModeExit()
            }
            else -> {
            }
        }
    }

    /**
     * Adds an AlertsCallback to the inkDevice for catching alerts dispatched by it
     * @param inkDevice - the Smartpad object
     */
    private fun subscribeForAlerts(inkDevice: InkDevice) {
        inkDevice.subscribe(object : AlertsCallback {
            override fun onAlert(alert: InkDeviceAlert?) {
                // Only this alert is handled; it is published so listeners can forget the device.
                if (alert == InkDeviceAlert.DEVICE_TRYING_TO_CONNECT_TO_ANOTHER_APPLICATION) {
                    SmartpadBus.publish(SmartpadForgetDevice())
                }
            }
        })
    }

    /**
     * Get the EventDeviceService from the device and subscribe a callback if there is one
     * @param inkDevice
     */
    private fun subscribeForEvents(inkDevice: InkDevice) {
        // The safe cast yields null if the service is not an EventDeviceService, and then no
        // status or button events are delivered.
        eventDeviceService = inkDevice.getDeviceService<InkDeviceService>(DeviceServiceType.EVENT_DEVICE_SERVICE) as? EventDeviceService

        // This controller serves as both the button listener and the status listener.
        deviceEventCallback = DeviceEventCallback(context, this, this)

        eventDeviceService?.subscribe(deviceEventCallback)
    }

    private fun onDeviceConnected() {
        SmartpadServiceState.isDeviceConnected.setValue(true)
        // A pending rename is pushed first. Only success clears the flag, so a failure is retried
        // on the next connection. Both outcomes continue to handleDeviceConnected.
        if (preferences.isDeviceNameChanged()) {
            inkDevice?.setProperty(InkDeviceProperty.DEVICE_NAME, preferences.deviceName, object :
                SetPropertyCallback {
                override fun onPropertySet(inkDeviceProperty: InkDeviceProperty?) {
                    preferences.isDeviceNameChanged = false
                    Toast.makeText(context, R.string.device_name_changed_seccesfully, Toast.LENGTH_SHORT).show()
                    handleDeviceConnected()
                }

                override fun onError(inkDeviceError: InkDeviceError?) {
                    Toast.makeText(context, R.string.device_name_not_changed, Toast.LENGTH_SHORT).show()
                    handleDeviceConnected()
                }
            })
        } else {
            handleDeviceConnected()
        }
    }

    private fun handleDeviceConnected() {
        when(connectivityMode) {
            // In FILE_TRANSFER or NOT_INITIALIZED the transfer starts from getPropertiesCallback
            // once properties arrive.
            FILE_TRANSFER, NOT_INITIALIZED -> inkDevice?.getProperties(getFileTransferPropertiesList(), getPropertiesCallback)
            REAL_TIME -> requestLiveModeStart()
        }
    }

    @Throws(DeviceIsBusyException::class)
    private fun requestLiveModeStart() {
        if (inkDevice != null) {
            if (DEBUG) {
                Log.d(TAG, "requestLiveModeStart inkDevice is not null")
                inkDevice!!.subscribe(AlertsCallback { alert -> if (DEBUG) Log.d(TAG, "requestLiveModeStart alert :: $alert") }, true)
            }
            // Both outcomes depend on deviceType. Types in DeviceUtils.legacyDevices take file
            // transfer with false, and all others start live mode.
            inkDevice!!.getProperties(getFileTransferPropertiesList(), object : DevicePropertiesRetrievedCallback(context) {
                override fun onPropertiesRetrieved(properties: TreeMap<InkDeviceProperty, Any>) {
                    super.onPropertiesRetrieved(properties)
                    if (DEBUG) {
                        Log.d(TAG, "requestLiveModeStart properties retrieved")
                        if (preferences != null) Log.d(TAG, "requestLiveModeStart deviceName " + preferences.renreriaDeviceType + ", deviceType " + preferences.deviceType + "")
                    }
                    if (DeviceUtils.legacyDevices.contains(preferences.deviceType)) {
                        fileTransferController?.requestFileTransfer(false)
                    } else {
                        if (DEBUG) {
                            Log.d(TAG, "requestLiveModeStart preparePageOfIncomingConverterNote")
                        }
                        onStartLiveMode()
                    }
                }
            })
        } else {
            Log.e(TAG, "requestLiveModeStart inkDevice is null")
        }
    }

    /**
     * Example: stored width 0 and height 320 give [IS_CHARGING, BATTERY_LEVEL, NOTE_WIDTH]. The
     * size is requested only while it is unknown.
     */
    private fun getFileTransferPropertiesList(): ArrayList<InkDeviceProperty> {
        val properties = arrayListOf<InkDeviceProperty>(InkDeviceProperty.IS_CHARGING, InkDeviceProperty.BATTERY_LEVEL)

        if(preferences.getWidthDP() == 0) {
            properties.add(InkDeviceProperty.NOTE_WIDTH)
        }
        if(preferences.getHeightDP() == 0) {
            properties.add(InkDeviceProperty.NOTE_HEIGHT)
        }
        return properties
    }

    /**
     * In FILE_TRANSFER the transfer is disabled without a completion callback. In REAL_TIME the
     * exit is marked as device-caused, so no transfer is restarted.
     */
    private fun onDeviceDisconnected() {
        SmartpadServiceState.isDeviceConnected.setValue(false)
        when(connectivityMode) {
            FILE_TRANSFER -> fileTransferController?.disableFileTransfer()
            REAL_TIME -> requestLiveModeExit(true)
            else -> {
            }
        }
    }

    /**
     * The flag is set first so that a later exit does not reset the legacy transfer state. The
     * mode changes only in the completion callback, so with no fileTransferController it never
     * becomes REAL_TIME.
     */
    private fun startLiveModeRequest() {
        if (DEBUG) {
            Log.d(TAG, "startLiveModeRequest")
        }
        liveModeRequested = true

        if (preferences.isLegacyDevice()) {
            fileTransferController?.liveModeFileTransfer = true
        }
        if (connectivityMode != REAL_TIME) {
            fileTransferController?.disableFileTransfer(object : OnCompleteCallback {
                override fun onComplete(complete: Boolean?) {
                    connectivityMode = REAL_TIME
                }
            })
        }
    }

    /**
     * Announces START and clears the pending flag after starting.
     */
    private fun onStartLiveMode() {
        liveModeController?.startLiveMode()

        SmartpadBus.publish(LiveModeStatusEvent.START)
        liveModeRequested = false
    }

    /**
     * Exits live mode.
     * @param isDisconnectedByDevice - indicates that the device is already disconnected
     * @param shouldDispose - indicates weather the device connection should be closed at the end
     */
    private fun requestLiveModeExit(isDisconnectedByDevice: Boolean = false, shouldDispose: Boolean = false) {
        //Resets the file transfer state of a legacy device if no live mode request is pending
        if (!liveModeRequested) {
            // Skipped while a live request is pending, so the legacy setup made by
            // startLiveModeRequest is kept.
            exitLegacyFileTransfer()
        }
        //Check if the liveModeController is enabled
        val isLiveModeEnabled = liveModeController?.isEnabled() == true
        //Check weather the device supports live mode
        val isDeviceLiveModeUnsupported = DeviceUtils.legacyDevices.contains(preferences.deviceType)

        // Both flags are captured before disable, so the callback sees the state before the
        // change. Example: a legacy device with live mode enabled, exited by the user, gets
        // liveModeFileTransfer = true and a restarted transfer. A device-caused exit restarts
        // nothing.
        liveModeController?.disable(object : OnCompleteCallback {
            override fun onComplete(complete: Boolean?) {
                if(!isDisconnectedByDevice && isLiveModeEnabled && isDeviceLiveModeUnsupported) {
                    fileTransferController?.liveModeFileTransfer = true
                    fileTransferController?.requestFileTransfer()
                }
                // With a live request pending, the mode is left as it is so the request can still
                // complete.
                if(!liveModeRequested) {
                    connectivityMode = FILE_TRANSFER
                }
                if (shouldDispose) {
                    dispose()
                }
            }
        }) ?: run {
            // Without a live controller, only the optional disposal runs.
            if (shouldDispose) {
                dispose()
            }
        }

    }

    private fun exitLegacyFileTransfer() {
        if (preferences.isLegacyDevice()) {
            fileTransferController?.resetFileTransferState()
        }
    }

    /**
     * A tap-to-confirm on the device unpairs it and stops the service.
     */
    override fun onButtonTapToConfirm() {
        disconnectAndForgetDevice()
    }

    /**
     * Button presses are forwarded only in REAL_TIME.
     */
    override fun onButtonPressed() {
        if (connectivityMode == REAL_TIME) {
            liveModeController?.onButtonPress()
        }
    }

    /**
     * Statuses other than CONNECTED and DISCONNECTED are ignored.
     */
    override fun onStatusChanged(inkDeviceStatus: InkDeviceStatus) {
        when(inkDeviceStatus) {
            InkDeviceStatus.CONNECTED -> onDeviceConnected()
            InkDeviceStatus.DISCONNECTED -> onDeviceDisconnected()
            else -> {
            }
        }
    }


    private fun disconnectAndForgetDevice() {
        // Disposes the device directly rather than through dispose, so disposed stays false.
        inkDevice?.dispose()
        this.inkDevice = null

        preferences.forgetPairedDevice()
        Preferences.getAppPreferences(context).clearApplicationId()
        // Resets the low-battery state to false and announces the pairing change before stopping
        // the service.
        SmartpadServiceState.isDeviceBatteryLow.setValue(LiveDataEvent<Boolean>(java.lang.Boolean.FALSE))

        SmartpadBus.publish(SmartpadPairedToAnotherDevice())

        AppServiceManager.stopSmartpadService(context)
    }

    /**
     * Exposes the subscriber so its owner can drive registration of the bus handlers.
     */
    fun getRxBusSubscriber(): RxBusSubscriber = rxBusSubscriber

    companion object {
        private const val TAG = "CDLConnectionController"
        /**
         * With DEBUG false, all debug-gated logs and the extra alert subscription in
         * requestLiveModeStart never run.
         */
        private const val DEBUG = false
        /**
         * Values for connectivityMode. ConnectionMode has SOURCE retention, so nothing checks them
         * at runtime.
         */
        const val REAL_TIME = 2
        const val FILE_TRANSFER = 1
        const val NOT_INITIALIZED = -1

        @Retention(AnnotationRetention.SOURCE)
        annotation class ConnectionMode
    }
}
