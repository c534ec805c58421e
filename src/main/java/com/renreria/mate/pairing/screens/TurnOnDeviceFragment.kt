/*
 * Shows the "turn on your device" pairing step, with text and an icon chosen from the device type
 * held in the activity-scoped PairDeviceCommonViewModel. The primary button moves on to device
 * scanning and the secondary button starts the start-over flow. PairingBaseFragment turns that
 * into a confirmation dialog through the screen's own PairingBaseViewModel. Listeners are set in
 * onViewCreated, and both view models are fetched later in onActivityCreated. So
 * pairDeviceCommonViewModel is only read inside click handlers or after it is assigned. The screen
 * also watches the global smartpad preconditions and leaves as soon as they stop holding.
 */
package com.renreria.mate.pairing.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.view.DeviceConnectionView

class TurnOnDeviceFragment : PairingBaseFragment<PairingBaseViewModel>() {

    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel
    /**
     * Lazy, so requireContext is only called on first use, when the fragment is attached.
     */
    private val firebaseAnalyticsUtils by lazy { FirebaseAnalyticsUtils.getInstance(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_turn_on_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Navigates first, then logs the selected type's enum name. The lateinit view model is set
        // by the time any click arrives.
        this.view!!.findViewById<DeviceConnectionView>(R.id.deviceConnectionView).primaryButton.setOnClickListener {
            findNavController().navigate(R.id.to_scan_for_devices_action)
            firebaseAnalyticsUtils.makeDeviceTurnOnAnalyticsEvent(pairDeviceCommonViewModel.selectedDeviceType.name)
        }
        this.view!!.findViewById<DeviceConnectionView>(R.id.deviceConnectionView).secondaryButton.setOnClickListener {
            // Does nothing while viewModel is still null. Otherwise it flips startOverAlertShown
            // to true, which the base class observes to show the dialog.
            viewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils.makeStartOverAnalyticsEvent("Device Turn On")
        }
        // LiveData hands its current value to a new observer. If preconditions are already false
        // here, the screen pops back at once.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner, Observer {
            if (!it) {
                // With inclusive false the preconditions destination stays and becomes the top of
                // the stack.
                findNavController().popBackStack(R.id.connectivity_preconditions_dest, false)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Assigning viewModel fires the base class delegate, which observes with
        // viewLifecycleOwner. That works here only because the view already exists.
        viewModel = ViewModelProvider(this).get(PairingBaseViewModel::class.java)

        pairDeviceCommonViewModel = ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
        with(pairDeviceCommonViewModel.selectedDeviceType) {
            setDeviceSpecificMessage(this)
            setDeviceSpecificIcon(this)
        }
    }

    private fun setDeviceSpecificMessage(device: RenreriaDeviceType) {
        // BAMBOO_SPARK and MB_AUGMENTED_PAPER share the discovery text. Types such as BAMBOO_SLATE
        // fall to the generic message.
        val textRes = when (device) {
            RenreriaDeviceType.INTUOS_PRO -> R.string.turn_on_device_message_viper
            RenreriaDeviceType.BAMBOO_SPARK -> R.string.turn_on_device_message_discovery
            RenreriaDeviceType.MB_AUGMENTED_PAPER -> R.string.turn_on_device_message_discovery
            else -> R.string.turn_on_device_message
        }
        // view!! needs the view to exist, which holds when this is called from onActivityCreated.
        view!!.findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewDescription(getString(textRes))
    }

    private fun setDeviceSpecificIcon(device: RenreriaDeviceType) {
        // With no else branch this must list every RenreriaDeviceType, so a new type won't compile
        // until it gets an icon.
        val imageResource = when (device) {
            RenreriaDeviceType.BAMBOO_SPARK -> R.drawable.ic_turn_on_spark
            // Slate and Folio share one icon.
            RenreriaDeviceType.BAMBOO_SLATE, RenreriaDeviceType.BAMBOO_FOLIO -> R.drawable.ic_turn_on_columbia
            RenreriaDeviceType.INTUOS_PRO -> R.drawable.ic_turn_on_viper
            RenreriaDeviceType.MB_AUGMENTED_PAPER -> R.drawable.ic_turn_on_bravetec
            RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS -> R.drawable.ic_turn_on_aug_plus
        }
        view!!.findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewImageResource(imageResource)
    }
}
