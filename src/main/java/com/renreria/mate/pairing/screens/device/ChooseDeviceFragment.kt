/*
 * Shows the pairing step where the user picks a device type from a vertical list and then moves on
 * to the orientation step. onViewCreated creates a fragment-scoped ChooseDeviceViewModel, wires
 * the next, start-over and unsupported-devices buttons, watches the smartpad preconditions, and
 * then binds the list. The list and the next button share the view model's selectedDevicePosition
 * LiveData: the adapter writes taps into it, and an observer enables or disables next. Pressing
 * next copies the chosen type into the activity-scoped PairDeviceCommonViewModel before
 * navigating.
 */
package com.renreria.mate.pairing.screens.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.util.Utils

class ChooseDeviceFragment : PairingBaseFragment<ChooseDeviceViewModel>() {

    /**
     * Lazy, so requireContext runs only on first use inside a click listener, when the fragment is
     * attached.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext())
    }
    /**
     * One dialog instance per fragment; showDialog removes any dialog with the same tag before
     * showing it again.
     */
    private val unsupportedDeviceFragment: UnsupportedDeviceDialogFragment by lazy { UnsupportedDeviceDialogFragment() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initRecyclerView, which builds the adapter only when viewModel is
        // non-null.
        createViewModel()

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            // Stores the type in the shared activity-scoped view model before leaving this screen.
            val renreriaDeviceType = persistSelectedDevice()
            findNavController().navigate(R.id.to_choose_orientation_action)
            // Falls back to an empty name when persistSelectedDevice returns null, which happens
            // when viewModel is null.
            firebaseAnalyticsUtils.makeDeviceSelectedAnalyticsEvent(renreriaDeviceType?.name ?: "")
        }

        requireView().findViewById<TextView>(R.id.startOverButton).setOnClickListener {
            viewModel?.onStartOverButtonClicked()
            firebaseAnalyticsUtils.makeStartOverAnalyticsEvent("Device Selection")
        }

        requireView().findViewById<TextView>(R.id.unsupportedDevicesButton).setOnClickListener {
            unsupportedDeviceFragment.showDialog(childFragmentManager)
        }

        // Bound to viewLifecycleOwner, so it stops observing when this view is destroyed; on false
        // it pops back to the preconditions destination and keeps that destination on the stack.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner) {
            if (!it) {
                findNavController().popBackStack(R.id.connectivity_preconditions_dest, false)
            }
        }
        initRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // hide the "unsupported renreria devices" links if it is bravetec
        if (Utils.isBravetecVariant()) {
            requireView().findViewById<TextView>(R.id.unsupportedDevicesButton).visibility = View.GONE
            // The line is hidden by either condition, here or in the settings case below.
            requireView().findViewById<View>(R.id.horizontal_line).visibility = View.GONE
        }

        // hide the "start over" and line under it in case of pairing process started from settings
        if (commonViewModel.isPairingFromSettings) {
            requireView().findViewById<TextView>(R.id.startOverButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.horizontal_line).visibility = View.GONE
        }
    }

    private fun initRecyclerView() {
        viewModel?.let { vm ->
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.devicesRecyclerView)
            recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // The adapter gets the same MutableLiveData instance, so a tap in the list reaches the
            // nextButton observer set up in createViewModel.
            val adapter = DevicesAdapter(
                    requireContext(),
                    vm.deviceList,
                    vm.selectedDevicePosition
            )
            requireView().findViewById<RecyclerView>(R.id.devicesRecyclerView).adapter = adapter
        }
    }

    /**
     * Scoped to this fragment, so the selection is retained across configuration changes of the
     * same fragment.
     */
    private fun createViewModel() = ViewModelProvider(this)[ChooseDeviceViewModel::class.java].also { viewModel ->
        viewModel.selectedDevicePosition.observe(viewLifecycleOwner) {
            // The initial value of -1 disables next; tapping row 0 sets 0 and enables it. A null
            // value also enables it.
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = it == null || it != -1
        }
        this.viewModel = viewModel
    }

    private fun persistSelectedDevice(): RenreriaDeviceType? {
        return viewModel?.let { vm ->
            val selectedDevice = vm.deviceList[vm.selectedDevicePosition.value!!]
            // The activity scope shares this instance with other fragments of the same activity.
            ViewModelProvider(requireActivity())[PairDeviceCommonViewModel::class.java].selectedDeviceType = selectedDevice
            selectedDevice
        }
    }

}
