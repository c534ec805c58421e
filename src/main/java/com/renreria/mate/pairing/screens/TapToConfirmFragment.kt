/*
 * Drives the pairing screen shown while the user confirms on the device. It inflates a layout
 * holding a DeviceConnectionView, picks an icon for the selected device type, and reacts to
 * LiveData from a PairDeviceCommonViewModel shared across the activity. A success event navigates
 * onward and logs the seconds elapsed since onActivityCreated stamped confirmationTime. Timeout
 * and disconnection flags each open a non-cancelable dialog whose button calls startOver, and each
 * dialog clears its own flag on dismiss. Each flag's observer checks the other flag, so one dialog
 * does not open over the other, and lost smartpad preconditions also call startOver.
 */
package com.renreria.mate.pairing.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.PairDeviceCommonViewModel.PairUiEvents
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.view.DeviceConnectionView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class TapToConfirmFragment : PairingBaseFragment<TapToConfirmViewModel>() {

    private val firebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext())
    }

    /**
     * Recording the time (ms) when the confirmation screen appears in order to calculate how long it
     * takes until pairing succeeds.*/
    private var confirmationTime = -1L

    /* Held while the connection lost dialog is shown, so that it is not shown twice */
    private val mutex: Mutex = Mutex()

    /**
     * Registered with viewLifecycleOwner, so it runs only while the view exists and requireView
     * can succeed; each emitted string resource id replaces the progress label text.
     */
    private val progressMessageObserver = Observer<Int> { progressMessageResId ->
        val progressBarTextView = requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).progressBarTextView
        progressBarTextView.text = getText(progressMessageResId)
    }
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    /**
     * Only a PAIRING_SUCCESS payload acts; any other value, including a null from
     * contentIfNotHandled, is ignored.
     */
    private val uiEventsObserver = Observer<LiveDataEvent<PairUiEvents>> {
        val pairUiEvent = it.contentIfNotHandled
        if (pairUiEvent == PairUiEvents.PAIRING_SUCCESS) {
            /* When pairing from Settings, the user is navigated straight to the Pairing Success screen */
            if (pairDeviceCommonViewModel.isPairingFromSettings) {
                findNavController().navigate(R.id.to_pairing_success_action)
            } else {
                findNavController().navigate(R.id.to_inkspace_promo_action)
            }

            // Elapsed time is truncated to whole seconds, so a success 12,500 ms after
            // confirmationTime was set logs 12.
            firebaseAnalyticsUtils.makeDeviceConfirmationConnectedAnalyticsEvent(
                pairDeviceCommonViewModel.selectedDeviceType.name,
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - confirmationTime)
                    .toInt()
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_tap_to_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).secondaryButton.setOnClickListener {
            val tapToConfirmViewModel = viewModel
            // viewModel is nullable here; if it is unset, the tap still logs the start-over event
            // but triggers nothing else.
            tapToConfirmViewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils.makeStartOverAnalyticsEvent("Device Confirmation")
        }

        // Observed for the view's lifetime; each false emission calls startOver, and a true
        // emission does nothing.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner, Observer { smartpadPreconditionsSatisfied ->
            if (!smartpadPreconditionsSatisfied) {
                startOver()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Assigned here rather than in onViewCreated; the click listener above reads it only when
        // tapped, by which point this has run.
        viewModel = ViewModelProvider(this).get(TapToConfirmViewModel::class.java)
        // Must be set before pairingEvents is observed below, because the success handler
        // subtracts it to get the elapsed time.
        confirmationTime = System.currentTimeMillis()
        pairDeviceCommonViewModel =
            ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
        // requireView succeeds here because onActivityCreated runs after onViewCreated has
        // attached the view.
        setDeviceSpecificIcon(pairDeviceCommonViewModel.selectedDeviceType)
        pairDeviceCommonViewModel.pairingEvents.observe(viewLifecycleOwner, uiEventsObserver)
        pairDeviceCommonViewModel.progressMessageResId.observe(
            viewLifecycleOwner,
            progressMessageObserver
        )

        pairDeviceCommonViewModel.showConnectionTimeoutAlert.observe(viewLifecycleOwner, Observer {
            // Shows the timeout dialog only when the disconnect flag is exactly false; a null or
            // true value suppresses it.
            if (it && pairDeviceCommonViewModel.showDeviceDisconnectedAlert.value == false) {
                shownConnectionTimeoutDialog()
            }
        })

        pairDeviceCommonViewModel.showDeviceDisconnectedAlert.observe(
            viewLifecycleOwner,
            Observer {
                if (it && pairDeviceCommonViewModel.showConnectionTimeoutAlert.value == false) {
                    // A coroutine is needed because showConnectionLostDialog is suspend; this
                    // scope runs on the main thread and is not tied to the fragment's lifecycle.
                    CoroutineScope(Dispatchers.Main).launch {showConnectionLostDialog()}
                }
            })
    }

    private fun shownConnectionTimeoutDialog() {
        val connectionLostAlertDialog =
            AlertDialog.Builder(requireContext()).setTitle(R.string.connection_lost)
                .setMessage(R.string.on_boarding_retry_pairing_dialog_description)
                .setPositiveButton(R.string.on_boarding_button_start_over) { _, _ ->
                    startOver()
                    firebaseAnalyticsUtils.makeDeviceConfirmationDisconnectedAnalyticsEvent(
                        pairDeviceCommonViewModel.selectedDeviceType.name
                    )
                }
                .setOnDismissListener {
                    // Clearing the flag on dismiss lets a later true emission open this dialog
                    // again and lets the disconnect observer's check pass.
                    pairDeviceCommonViewModel.showConnectionTimeoutAlert.value = false
                }
                .setCancelable(false).show()
        connectionLostAlertDialog.applyTitleFontStyle()
    }

    private suspend fun showConnectionLostDialog() {
        // While a connection lost dialog is up the mutex stays locked, so a repeated call skips
        // building a second dialog.
        if (!mutex.isLocked) {
            val connectionLostAlertDialog = AlertDialog.Builder(requireContext())
                .setPositiveButton(R.string.on_boarding_retry_pairing_dialog_button) { _, _ ->
                    startOver()
                    firebaseAnalyticsUtils.makeDeviceConfirmationConnectionLostAnalyticsEvent(
                        pairDeviceCommonViewModel.selectedDeviceType.name
                    )
                }
                .setTitle(R.string.on_boarding_retry_pairing_dialog_title)
                .setMessage(R.string.on_boarding_retry_pairing_dialog_description)
                .setOnDismissListener {
                    // Resetting this flag lets the timeout observer's check pass again after the
                    // dialog closes.
                    pairDeviceCommonViewModel.showDeviceDisconnectedAlert.value = false
                    mutex.unlock()
                }
                .setCancelable(false).show()
            connectionLostAlertDialog.applyTitleFontStyle()
            // Taken after show() and released in the dismiss listener above, marking the span
            // during which the dialog is open.
            mutex.lock()
        }
    }

    private fun setDeviceSpecificIcon(deviceType: RenreriaDeviceType) {
        // Exhaustive when over the enum: folio and slate share one icon, and adding a device type
        // needs a branch here to compile.
        val resourceId = when (deviceType) {
            RenreriaDeviceType.BAMBOO_SPARK                -> R.drawable.ic_press_spark
            RenreriaDeviceType.BAMBOO_FOLIO,
            RenreriaDeviceType.BAMBOO_SLATE                -> R.drawable.ic_press_columbia
            RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS     -> R.drawable.ic_pair_aug_plus
            RenreriaDeviceType.INTUOS_PRO                  -> R.drawable.ic_press_viper
            RenreriaDeviceType.MB_AUGMENTED_PAPER          -> R.drawable.ic_pair_bravetec
        }

        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewImageResource(
            resourceId
        )
    }
}
