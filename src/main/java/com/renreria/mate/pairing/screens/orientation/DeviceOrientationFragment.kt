/*
 * Drives the pairing screen where the user picks one of four orientations for the device. The
 * picker's icons come from the device type held in the activity-scoped shared view model. The
 * selected button id is kept in a field that survives recreation through the saved-state bundle.
 * Pressing Next moves to the turn-on step, has this screen's view model store the orientation
 * code, and logs it to analytics. onViewCreated must run before onActivityCreated, because the
 * latter uses the picker view that onViewCreated looks up.
 */
package com.renreria.mate.pairing.screens.orientation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.utils.OrientationsUtils
import com.renreria.mate.uicommon.view.DeviceOrientationView

/**
 * Bundle key under which the selected button id is saved and restored.
 */
private const val SELECTED_ORIENTATION = "selected_orientation"

class DeviceOrientationFragment : PairingBaseFragment<DeviceOrientationViewModel>() {

    private lateinit var orientationPickerView: DeviceOrientationView
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    /**
     * Id of the chosen orientation button; starts as portrait and is replaced in onActivityCreated
     * by the restored or device-specific default.
     */
    private var selectedOrientationViewId = R.id.btnOrientationPortrait

    /**
     * Resolved on first use, because requireContext() needs the fragment to be attached.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils
            by lazy { FirebaseAnalyticsUtils.getInstance(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_orientation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orientationPickerView = requireView().findViewById(R.id.orientation_circle)
        requireView().findViewById<TextView>(R.id.startOverButton).setOnClickListener {
            viewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils.makeStartOverAnalyticsEvent("Orientation Selection")
        }

        // Copies the picker's current selection into the field on each click, so Next and saved
        // state use the latest choice.
        orientationPickerView.setOnClickListener {
            selectedOrientationViewId = orientationPickerView.selectedViewId
        }
        // While this view is alive, losing the smartpad preconditions pops back to the
        // preconditions screen and keeps that screen on the stack, since inclusive is false.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner, Observer<Boolean> { isSatisfied ->
            if (isSatisfied.not()) {
                findNavController().popBackStack(R.id.connectivity_preconditions_dest, false)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Activity scope shares the chosen device type with the other pairing screens; this
        // screen's own view model is scoped to the fragment.
        pairDeviceCommonViewModel = ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
        viewModel = ViewModelProvider(this)[DeviceOrientationViewModel::class.java]

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener { view: View ->
            view.findNavController().navigate(R.id.to_turn_on_device_action)
            viewModel?.handleOrientationClick(selectedOrientationViewId)
            // The code is read back from preferences after it is stored; if the view model is
            // null, nothing is stored and 0 is logged.
            firebaseAnalyticsUtils.makeOrientationSelectedAnalyticsEvent(pairDeviceCommonViewModel.selectedDeviceType.name, viewModel?.getOrientation() ?: 0)
        }

        setDeviceSpecificOrientationIcons(pairDeviceCommonViewModel.selectedDeviceType)
        setDeviceOrientationSelection(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the button id, not the 0 to 3 code, so the restored picker can select the same
        // view.
        outState.putInt(SELECTED_ORIENTATION, selectedOrientationViewId)
    }

    /**
     * Each of the four picker icons is derived from the device's icon resource through
     * OrientationsUtils.
     */
    private fun setDeviceSpecificOrientationIcons(device: RenreriaDeviceType) {
        val portraitIconId = OrientationsUtils.getPortraitIconResId(device.deviceIconResId)
        orientationPickerView.portrait.setImageResource(portraitIconId)
        val reversePortraitIconId = OrientationsUtils.getReversePortraitIconResId(device.deviceIconResId)
        orientationPickerView.reversePortrait.setImageResource(reversePortraitIconId)
        val landscapeIconId = OrientationsUtils.getLandscapeIconResId(device.deviceIconResId)
        orientationPickerView.landscape.setImageResource(landscapeIconId)
        val reverseLandscapeIconId = OrientationsUtils.getReverseLandscapeIconResId(device.deviceIconResId)
        orientationPickerView.reverseLandscape.setImageResource(reverseLandscapeIconId)
    }

    private fun setDeviceOrientationSelection(savedState: Bundle?) {
        // A restored bundle wins, with portrait as the fallback if the key is missing; on a fresh
        // start INTUOS_PRO defaults to reverse landscape and every other type to portrait.
        selectedOrientationViewId = savedState?.getInt(SELECTED_ORIENTATION, R.id.btnOrientationPortrait)
                ?: if (pairDeviceCommonViewModel.selectedDeviceType === RenreriaDeviceType.INTUOS_PRO) {
                    R.id.btnOrientationReverseLandscape
                } else {
                    R.id.btnOrientationPortrait
                }
        // Pushes the choice into the picker so the shown selection matches the field.
        orientationPickerView.selectedViewId = selectedOrientationViewId
    }
}
