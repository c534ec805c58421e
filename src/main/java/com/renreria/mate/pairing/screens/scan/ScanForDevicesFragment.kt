/*
 * Runs the device scanning step of pairing. It starts a scan when the screen resumes and reports
 * how long the search took. It turns events, progress text and timeout flags from the
 * activity-scoped PairDeviceCommonViewModel into navigation, the device list dialog and alert
 * dialogs. The dialogs set their timeout flag back to false when dismissed. The shared view model
 * must be obtained in onActivityCreated before onResume reads it.
 */
package com.renreria.mate.pairing.screens.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.PairDeviceCommonViewModel.PairUiEvents
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.view.DeviceConnectionView
import java.util.concurrent.TimeUnit

/**
 * One tag is used to show, look up and dismiss the device list dialog, so those three calls find
 * the same child fragment.
 */
private const val DEVICE_DIALOG_TAG = "DEVICE_DIALOG_TAG"

class ScanForDevicesFragment : PairingBaseFragment<PairingBaseViewModel>() {

    /**
     * This is assigned in onActivityCreated, and only when an activity is present. It is scoped to
     * the activity, so other screens using that activity get the same scan state. Reading it
     * before assignment throws.
     */
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel
    /**
     * Lazy, so requireContext is first called on use, while the fragment is attached.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_scan_for_devices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The secondary button acts as start over, and a start over analytics event is logged for
        // this screen.
        view.findViewById<DeviceConnectionView>(R.id.deviceConnectionView).secondaryButton.setOnClickListener {
            viewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils.makeStartOverAnalyticsEvent("Device Discovering")
        }
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner) { areSatisfied ->
            if (!areSatisfied) {
                // Passing false keeps the preconditions destination on the stack and pops
                // everything above it, this screen included.
                findNavController().popBackStack(R.id.connectivity_preconditions_dest, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Stays -1 when no scan was started, so no search time is reported
        var startTime: Long = -1
        // Skipped when the device list dialog is already a child fragment, so resuming with it
        // attached does not restart the scan.
        if (!isDeviceDialogShown()) {
            // Comparing with false also skips the scan when the flag is null, not only when it is
            // true.
            if (pairDeviceCommonViewModel.showScanningTimeoutAlert.value == false) {
                pairDeviceCommonViewModel.startScan()
                startTime = System.currentTimeMillis()
            }
        }
        // onResume can run many times per view. Removing the old observers first keeps each
        // emission from being timed once per earlier resume.
        pairDeviceCommonViewModel.devicesFound.removeObservers(viewLifecycleOwner)
        // LiveData hands its current value to a new observer at once. For example, a list of 3
        // devices from an earlier scan would be replayed and logged as a search time near 0
        // seconds, so that first call is skipped.
        var skipReplay = pairDeviceCommonViewModel.devicesFound.value != null
        pairDeviceCommonViewModel.devicesFound.observe(viewLifecycleOwner) {
            // Runs on every new emission of the list, so the time is reported each time it changes.
            // Seconds are truncated: 2500 ms reports 2.
            if (skipReplay) {
                skipReplay = false
                return@observe
            }
            if (startTime > 0) {
                firebaseAnalyticsUtils.makeDeviceSearchTimeAnalyticsEvent(
                    pairDeviceCommonViewModel.selectedDeviceType.name,
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime).toInt()
                )
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This is the fragment-scoped base view model, separate from the shared one fetched below.
        viewModel = ViewModelProvider(this).get(PairingBaseViewModel::class.java)
        activity?.let {
            pairDeviceCommonViewModel = ViewModelProvider(it).get(PairDeviceCommonViewModel::class.java)
            setDeviceSpecificIcon(pairDeviceCommonViewModel.selectedDeviceType)
            // The observers attach to viewLifecycleOwner and are removed when the view is
            // destroyed.
            pairDeviceCommonViewModel.pairingEvents.observe(viewLifecycleOwner, uiEventsObserver)
            pairDeviceCommonViewModel.progressMessageResId.observe(viewLifecycleOwner, progressMessageObserver)
            // A flag that is already true when observed is replayed, so the alert is shown again.
            pairDeviceCommonViewModel.showScanningTimeoutAlert.observe(viewLifecycleOwner) { showAlert ->
                if (showAlert) shownScanningTimeoutDialog()
            }
            pairDeviceCommonViewModel.showConnectionTimeoutAlert.observe(viewLifecycleOwner) { showAlert ->
                if (showAlert) {
                    // The device list dialog is dismissed before the connection alert so the two
                    // are not shown together.
                    hideDeviceDialog()
                    shownConnectionTimeoutDialog()
                }
            }
            // Only Intuos Pro shows the extra connection tip.
            if (RenreriaDeviceType.INTUOS_PRO == pairDeviceCommonViewModel.selectedDeviceType) {
                val additionalDescription = getString(R.string.connect_device_tip_description)
                requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
                    .setAdditionalDescVisibility(additionalDescription)
            }
        }
    }

    private val uiEventsObserver = androidx.lifecycle.Observer<LiveDataEvent<PairUiEvents>> { event ->
        event.contentIfNotHandled?.let {
            when (it) {
                PairUiEvents.SHOW_DEVICE_LIST_DIALOG -> shownDeviceDialog()
                PairUiEvents.TAP_TO_CONFIRM -> {
                    findNavController().navigate(R.id.to_tap_to_confirm_action)
                    firebaseAnalyticsUtils.makeDeviceDiscoveringAnalyticsEvent(
                        pairDeviceCommonViewModel.selectedDeviceType.name,
                        pairDeviceCommonViewModel.devicesFound.value?.size ?: 0
                    )
                }
                else -> {
                }
            }
        }
    }

    private val progressMessageObserver = Observer<Int> { resId ->
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).progressBarTextView.text = getText(resId)
    }

    private fun shownDeviceDialog() {
        SelectDeviceDialog().show(childFragmentManager, DEVICE_DIALOG_TAG)
    }

    /**
     * True whenever the tagged fragment exists, whether or not it is visible.
     */
    private fun isDeviceDialogShown(): Boolean = childFragmentManager.findFragmentByTag(DEVICE_DIALOG_TAG) != null

    private fun hideDeviceDialog() {
        (childFragmentManager.findFragmentByTag(DEVICE_DIALOG_TAG) as? DialogFragment)?.dismiss()
    }

    private fun shownScanningTimeoutDialog() {
        // Taken while attached: the dismiss listener can run after start over has detached this screen.
        val analyticsUtils = firebaseAnalyticsUtils
        // The alert cannot be cancelled, so it closes through its start over button.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.on_boarding_no_device_found_dialog_title)
            .setMessage(R.string.on_boarding_no_device_found_dialog_description)
            .setPositiveButton(R.string.on_boarding_button_start_over) { _, _ ->
                startOver()
            }
            .setCancelable(false)
            .setOnDismissListener {
                // Resetting the flag stops the observer from showing the alert again and lets the
                // next onResume start a scan.
                pairDeviceCommonViewModel.showScanningTimeoutAlert.value = false
                analyticsUtils
                    .makeDeviceDiscoveringAnalyticsEvent(pairDeviceCommonViewModel.selectedDeviceType.name, 0)
            }
            .show()
        dialog.applyTitleFontStyle()
    }

    private fun shownConnectionTimeoutDialog() {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.connection_lost)
            .setMessage(R.string.on_boarding_retry_pairing_dialog_description)
            .setPositiveButton(R.string.on_boarding_button_start_over) { _, _ ->
                startOver()
            }
            .setOnDismissListener {
                // Resetting the flag keeps the alert from reappearing when the observer is
                // replayed.
                pairDeviceCommonViewModel.showConnectionTimeoutAlert.value = false
            }
            .setCancelable(false)
            .show()
        dialog.applyTitleFontStyle()
    }

    private fun setDeviceSpecificIcon(device: RenreriaDeviceType) {
        // A when expression over the enum must cover every constant, so a new device type fails to
        // compile until it gets an icon. Folio and Slate share one icon.
        val resId = when (device) {
            RenreriaDeviceType.INTUOS_PRO -> R.drawable.ic_press_viper
            RenreriaDeviceType.MB_AUGMENTED_PAPER -> R.drawable.ic_pair_bravetec
            RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS -> R.drawable.ic_pair_aug_plus
            RenreriaDeviceType.BAMBOO_FOLIO -> R.drawable.ic_press_columbia
            RenreriaDeviceType.BAMBOO_SLATE -> R.drawable.ic_press_columbia
            RenreriaDeviceType.BAMBOO_SPARK -> R.drawable.ic_press_spark
        }
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView)
            .setDeviceConnectionViewImageResource(resId)
    }

}
