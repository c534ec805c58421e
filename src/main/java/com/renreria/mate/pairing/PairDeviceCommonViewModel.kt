/*
 * Holds shared pairing state for the pairing screens and drives a DevicePairingController.
 * Controller callbacks become LiveData. Navigation-style events go through pairingEvents wrapped
 * in LiveDataEvent. Timeouts, disconnects and reset completion are Boolean flags that start false.
 * Screens call startScan, connectWithDevice, resetMemory and resetDeviceConnection, and
 * selectedDeviceType must be set before startScan. The selected type is kept across process death
 * through writeTo and readFrom. onCleared resets the controller and disposes the device unless
 * shouldDisposeDevice was set to false.
 */
package com.renreria.mate.pairing

import android.app.Application
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.renreria.cdl.InkDeviceInfo
import com.renreria.mate.connectivity.pairing.DevicePairingController
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.persistence.ParcelableViewModel
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.util.WLog

private const val EXTRA_SELECTED_DEVICE_TYPE = "EXTRA_SELECTED_DEVICE_TYPE"

class PairDeviceCommonViewModel(app: Application) : AndroidViewModel(app), ParcelableViewModel {

    enum class PairUiEvents {
        SHOW_DEVICE_LIST_DIALOG,
        PAIRING_SUCCESS,
        TAP_TO_CONFIRM
    }

    var isPairingFromSettings: Boolean = false
    private val log = WLog(this, true)

    /**
     * Common pairing callback instance
     */
    private val pairingCallback = object : DevicePairingController.PairDeviceCallback {
        // Each callback writes LiveData through the value setter, which must be called on the main
        // thread.
        override fun onDevicesFound() {
            log.d("onDevicesFound")
            pairingEvents.value = LiveDataEvent(PairUiEvents.SHOW_DEVICE_LIST_DIALOG)
        }

        override fun onScannerTimeout() {
            log.d("onScannerTimeout")
            showScanningTimeoutAlert.value = true
        }

        // This both emits the navigation event and switches the progress text to the scan text,
        // which startScan and connectWithDevice later overwrite.
        override fun onTapToConfirmExpected() {
            log.d("onTapToConfirmExpected")
            pairingEvents.value =
                LiveDataEvent(PairUiEvents.TAP_TO_CONFIRM)
            progressMessageResId.value = R.string.device_pairing_scan_progress_text
        }

        override fun onConnectionTimeout() {
            log.d("onConnectionTimeout")
            showConnectionTimeoutAlert.value = true
        }

        override fun onPairingSucceeded() {
            log.d("onPairingSucceeded")
            pairingEvents.value =
                LiveDataEvent(PairUiEvents.PAIRING_SUCCESS)
        }

        // The toast uses the application context, so no activity is needed. deleteAllFilesFinished
        // turns true whether or not the reset succeeded.
        override fun onResetMemoryFinished(success: Boolean) {
            val messageResId = if (success) R.string.reset_memory_success else R.string.reset_memory_failure
            Toast.makeText(app, messageResId, Toast.LENGTH_SHORT).show()
            deleteAllFilesFinished.value = true
        }

        override fun onDeviceDisconnected() {
            log.d("onDeviceDisconnected")
            showDeviceDisconnectedAlert.value = true
        }
    }
    /**
     * Property initializers run top to bottom, so pairingCallback is already built when it is
     * passed here.
     */
    private val devicePairingController = DevicePairingController(app, pairingCallback)

    /**
     * This is the controller's own LiveData, so observers see the list exactly as the controller
     * updates it.
     */
    val devicesFound: MutableLiveData<ArrayList<InkDeviceInfo>> = devicePairingController.devicesFound

    val deleteAllFilesFinished = MutableLiveData<Boolean>().apply {
        value = false
    }

    val showConnectionTimeoutAlert = MutableLiveData<Boolean>().apply {
        value = false
    }

    val showScanningTimeoutAlert = MutableLiveData<Boolean>().apply {
        value = false
    }

    val showDeviceDisconnectedAlert = MutableLiveData<Boolean>().apply {
        value = false
    }

    val pairingEvents = MutableLiveData<LiveDataEvent<PairUiEvents>>()

    val progressMessageResId = MutableLiveData<Int>().apply {
        value = R.string.device_pairing_connection_progress_text
    }

    /**
     * Read only in onCleared. If it is left true, clearing the view model also disposes the
     * device.
     */
    var shouldDisposeDevice: Boolean = true

    /**
     * Selected [RenreriaDeviceType]
     */
    lateinit var selectedDeviceType: RenreriaDeviceType

    override fun writeTo(bundle: Bundle) {
        // If no type was chosen, nothing is written, and readFrom then leaves the property unset.
        if (::selectedDeviceType.isInitialized) {
            bundle.putString(EXTRA_SELECTED_DEVICE_TYPE, selectedDeviceType.name)
        }
    }

    override fun readFrom(bundle: Bundle) {
        bundle.getString(EXTRA_SELECTED_DEVICE_TYPE)?.let {
            // valueOf throws IllegalArgumentException for a name that is not in
            // RenreriaDeviceType.
            selectedDeviceType = RenreriaDeviceType.valueOf(it)
        }
    }

    fun startScan() {
        // This throws UninitializedPropertyAccessException if selectedDeviceType was never set or
        // restored.
        devicePairingController.startScanner(selectedDeviceType.cdlType)
        progressMessageResId.value = R.string.device_pairing_connection_progress_text
    }

    fun connectWithDevice(device: InkDeviceInfo) {
        // Scanning is stopped before the connection attempt starts.
        devicePairingController.stopScanner()
        devicePairingController.connectWithDevice(device)
        progressMessageResId.value = R.string.device_pairing_connection_progress_text
    }

    fun resetDeviceConnection(disposeDevice: Boolean) {
        devicePairingController.reset(disposeDevice)
    }

    override fun onCleared() {
        super.onCleared()
        log.d("onCleared shouldDisposeDevice: $shouldDisposeDevice")
        // This runs once, when the owning activity is finally destroyed, and not on rotation.
        devicePairingController.reset(shouldDisposeDevice)
    }

    /**
     * Reset the memory of the selected device
     */
    fun resetMemory() {
        devicePairingController.resetDeviceMemory()
    }

    /**
     * Returns `true` if the view model is still in the process of resetting the memory of the device,
     * `false` otherwise
     */
    fun isResetMemoryOngoing(): Boolean {
        // PairDeviceActivity checks this to ignore back on the success screen until the reset
        // ends.
        return devicePairingController.deleteAllFilesRunning
    }
}
