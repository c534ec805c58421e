/*
 * Shows a checklist of three connectivity preconditions (location permission, location service and
 * Bluetooth), each with a button that asks for it, plus a next button that moves on. The shared
 * SmartpadConnectivityState LiveData carries the state. onResume re-reads it, button actions ask
 * the system to change it, and the observers set up in onActivityCreated turn each change into a
 * button's enabled state and label. Two dialogs, for location settings that cannot be changed and
 * for missing Play Services, are driven by flags on the fragment-scoped view model, and each
 * dialog clears its flag when dismissed. A pending permission dialog is written to the saved state
 * and shown again after recreation.
 */
package com.renreria.mate.pairing.screens

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.renreria.mate.connectivity.SmartpadConnectivityState
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.permissions.PermissionGrantedListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.permissions.Permissions
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.uicommon.utils.SingleClickListener
import com.renreria.mate.uicommon.view.extensions.toHyperlink
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper

class ConnectivityPreconditionsFragment : PairingBaseFragment<ConnectivityPreconditionsViewModel>(), PermissionHandler {

    companion object {
        /**
         * Saved-state keys, written by onSaveInstanceState only when the matching dialog is due,
         * and read back in onViewStateRestored.
         */
        private const val SHOW_EXPLANATION_BUNDLE_KEY = "showExplanationDialog"
        private const val SHOW_GO_TO_SETTINGS_BUNDLE_KEY = "showGoToSettings"
        private const val TAG = "ConnectivityFragment"

        /**
         * Puts targetActivity into the bundle only when it is non-null, so onCreateView reads it
         * back as null when it is absent.
         */
        fun newInstance(isSingleScreen: Boolean = false, targetActivity: String?): ConnectivityPreconditionsFragment {
            val fragment = ConnectivityPreconditionsFragment()

            val bundle = Bundle().apply {
                putBoolean("keyIsSingleScreen", isSingleScreen)
                if (targetActivity != null) {
                    putString("extraNavigateTo", targetActivity)
                }
            }

            fragment.arguments = bundle

            return fragment
        }
    }

    private var firebaseAnalyticsUtils: FirebaseAnalyticsUtils? = null
    private var isSingleScreen: Boolean = false
    private var targetActivity: String? = null

    /**
     * The arguments are read here, before onViewCreated and the observers need them; with no
     * arguments the values are false and null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isSingleScreen = arguments?.getBoolean("keyIsSingleScreen") ?: false
        targetActivity = arguments?.getString("extraNavigateTo", null)

        return inflater.inflate(R.layout.fragment_connectivity_preconditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On a first creation with all preconditions already met, the screen is skipped. The early
        // return also skips the analytics and listener setup below. After recreation,
        // savedInstanceState is non-null, so the screen stays.
        if (savedInstanceState == null && SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.value == true) {
            view.findNavController().navigate(R.id.to_choose_device_action)
            return
        }

        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(requireContext())

        requireView().findViewById<Button>(R.id.allowLocationPermissionBtn).setOnClickListener(
            SingleClickListener {
                // On grant, the shared permission LiveData is refreshed, and the observer set up
                // in onActivityCreated then disables this button and relabels it as allowed.
                Permissions.location(this, object : PermissionGrantedListener {
                    override fun onGranted() {
                        SmartpadConnectivityState.checkLocationPermissionGranted(it.context)
                        firebaseAnalyticsUtils?.makeLocationPermissionGrantedAnalyticsEvent()
                    }
                })
                    .startAction(it.context)
            }
        )

        requireView().findViewById<Button>(R.id.enableLocationBtn).setOnClickListener(
            SingleClickListener {
                // With Play Services, the settings client can offer an in-place dialog. Without
                // them, the view model flag makes the observer open the go-to-settings dialog.
                // Either way the analytics event is logged on every click.
                if (viewModel?.isGooglePlayServicesAvailable() == true) {
                    requestEnableLocation()
                } else {
                    viewModel?.onGoToSettingsDialogRequested()
                }
                firebaseAnalyticsUtils?.makeLocationServiceEnabledAnalyticsEvent()
            }
        )

        requireView().findViewById<Button>(R.id.enableBluetoothBtn).setOnClickListener(
            SingleClickListener {
                // The outcome of the system prompt shows up through isBluetoothServiceEnabled,
                // because onResume re-reads all states when the fragment comes back to the front.
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, REQUEST_CODE_ENABLE_BT)
                firebaseAnalyticsUtils?.makeBluetoothServiceEnabledAnalyticsEvent()
            }
        )
        val learnMoreView = requireView().findViewById<TextView>(R.id.declaimerLearnMore)
        val learnMoreText = resources.getString(R.string.bluetooth_learn_more_link)
        learnMoreView.toHyperlink(learnMoreText)

        // In the multi-screen flow, next moves to device selection. In the single-screen flow, the
        // button is relabelled and leaves the host activity instead.
        if (!isSingleScreen) {
            requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
                findNavController().navigate(R.id.to_choose_device_action)
                firebaseAnalyticsUtils?.makePermissionsAllowedAnalyticsEvent()
            }

            Navigation.createNavigateOnClickListener(R.id.to_choose_device_action, null)
        } else {
            requireView().findViewById<Button>(R.id.nextButton).setText(R.string.application_button_next)
            requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {

                // Each launch branch is followed by finish, so for example "Library" starts the
                // Library activity and then closes this one. A null or unmatched target just
                // finishes. "Settings" adds an extra naming the discovery section.
                targetActivity?.let {
                    when (it) {
                        "LiveMode" -> {
                            startActivity(ActivityHelper.intentTo(Activities.LiveMode))
                        }
                        "Library" -> {
                            startActivity(ActivityHelper.intentTo(Activities.Library))
                        }
                        "Settings" -> {
                            val intent = ActivityHelper.intentTo(Activities.Settings)
                            intent.putExtra(
                                "settings_section",
                                "settings_discovery"
                            )
                            startActivity(intent)
                        }
                        "returnBack" -> {
                            requireActivity().finish()
                        }
                    }
                }
                requireActivity().finish()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // ensure that a fresh new beginning of pairing occurs
        ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
            .resetDeviceConnection(true)

        // This view model is scoped to the fragment, unlike the activity-scoped pairing model
        // above. It is assigned here, after onViewCreated, so the click listeners reach it through
        // ?. when they fire. It must be set before onViewStateRestored uses it.
        viewModel = ViewModelProvider(this).get(ConnectivityPreconditionsViewModel::class.java)

        // The flag lives in the view model and so survives recreation. A still-true value reopens
        // the dialog when the observer reattaches, which is why dismissal sets it back to false.
        viewModel?.locationChangeUnavailableAlertShown?.observe(viewLifecycleOwner, Observer { locationSettingChangeUnavailable ->
            if (locationSettingChangeUnavailable) {
                showLocationSettingsUnavailableDialog()
            }
        })

        viewModel?.goToSettingDialogShown?.observe(viewLifecycleOwner, Observer { showGoToSettings ->
            if (showGoToSettings) {
                showGoToSettingsDialog()
            }
        })

        // Each precondition button is disabled once its condition holds. For example, Bluetooth
        // turned on gives a disabled button labelled with btn_state_on, and turned off gives an
        // enabled turn_on button.
        SmartpadConnectivityState.isBluetoothServiceEnabled.observe(viewLifecycleOwner, Observer { isEnabled ->
            requireView().findViewById<Button>(R.id.enableBluetoothBtn).isEnabled = !isEnabled
            requireView().findViewById<Button>(R.id.enableBluetoothBtn).setText(if (isEnabled) R.string.btn_state_on else R.string.turn_on)
        })

        SmartpadConnectivityState.isLocationServiceEnabled.observe(viewLifecycleOwner, Observer { isEnabled ->
            requireView().findViewById<Button>(R.id.enableLocationBtn).isEnabled = !isEnabled
            requireView().findViewById<Button>(R.id.enableLocationBtn).setText(if (isEnabled) R.string.btn_state_on else R.string.turn_on)
        })

        SmartpadConnectivityState.isLocationPermissionGranted.observe(viewLifecycleOwner, Observer { isEnabled ->
            requireView().findViewById<Button>(R.id.allowLocationPermissionBtn).isEnabled = !isEnabled
            requireView().findViewById<Button>(R.id.allowLocationPermissionBtn).setText(if (isEnabled) R.string.btn_state_allowed else R.string.common_allow)
        })

        // Next is enabled when every precondition holds. When the target is "Library" it is
        // enabled regardless of the precondition state.
        SmartpadConnectivityState.areSmartpadPreconditionsSatisfied.observe(viewLifecycleOwner, Observer { areSatisfied ->
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = areSatisfied || allowEnterLibrary()
        })
    }

    /**
     * Compares the target read from the arguments. A null target gives false.
     */
    private fun allowEnterLibrary(): Boolean {
        return targetActivity == "Library"
    }

    override fun onResume() {
        super.onResume()
        // Re-reading on each resume picks up changes made in system screens or dialogs while the
        // fragment was paused.
        SmartpadConnectivityState.initStates(requireContext())
    }

    /**
     * The permission is kept on the view model so that the result callback and onSaveInstanceState
     * can still reach it after recreation.
     */
    override fun requestPermission(permission: Permissions) {
        viewModel?.requestedPermission = permission
        viewModel?.requestedPermission?.requestPermissionWithExplanation(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to the permission stored by requestPermission. If none is stored, the
        // result is only handled by the superclass.
        viewModel?.requestedPermission?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    private fun requestEnableLocation() {
        // The default request is built only to ask the settings client whether the current device
        // settings satisfy it.
        val locationRequest = LocationRequest.create()

        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)

        val task = LocationServices.getSettingsClient(activity!!).checkLocationSettings(builder.build())

        // refresh the location state once the check completes
        task.addOnCompleteListener {
            context?.let { ctx -> SmartpadConnectivityState.onLocationStateChangeReceived(ctx) }
        }

        // failure callback
        task.addOnFailureListener { exception ->
            if (!isAdded) return@addOnFailureListener
            try {
                exception as ApiException
                // Status codes other than the two handled below are ignored.
                when (exception.statusCode) {
                    // The resolution is started on the activity, so its result is delivered to the
                    // activity under REQUEST_CHECK_ENABLE_LOCATION.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        val resolvable = exception as ResolvableApiException
                        // Show the dialog by calling startResolutionForResult().
                        resolvable.startResolutionForResult(requireActivity(), REQUEST_CHECK_ENABLE_LOCATION)
                    }
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog
                        viewModel?.onLocationChangeUnavailable()
                    }
                }
            } catch (ex: IntentSender.SendIntentException) {
                // startResolutionForResult throws SendIntentException when the resolution intent
                // cannot be sent. Here that is logged and the screen is left unchanged.
                Log.e(TAG, "Exception in locationFailureCallback", ex)
            }
        }
    }

    private fun showLocationSettingsUnavailableDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(com.renreria.mate.R.string.location_settings_unavailable_title)
            .setMessage(com.renreria.mate.R.string.location_settings_unavailable_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .setOnDismissListener {
                // Clearing the flag stops the observer from showing the dialog again after
                // recreation.
                viewModel?.locationChangeUnavailableAlertShown?.value = false
            }
            .show()
            .applyTitleFontStyle()
    }

    private fun showGoToSettingsDialog() {
        AlertDialog.Builder(requireContext())
            .setMessage(com.renreria.mate.R.string.location_required_no_play_services)
            .setPositiveButton(com.renreria.mate.R.string.permission_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // On return from the system location screen, onResume re-reads the states and
                // updates the location button.
                startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION_SETTINGS)
            }
            .setOnDismissListener {
                // Clears the go-to-settings flag for the same reason as the other dialog, so a
                // recreated view does not reopen it.
                viewModel?.goToSettingDialogShown?.value = false
            }
            .show()
            .applyTitleFontStyle()
    }

    /**
     * Only true values are written, so a key is present only when its dialog is due.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel?.requestedPermission?.let {
            if (it.shouldShowExplanation) {
                outState.putBoolean(SHOW_EXPLANATION_BUNDLE_KEY, true)
            }
        }
        viewModel?.requestedPermission?.let {
            if (it.showSettingsDialog) {
                outState.putBoolean(SHOW_GO_TO_SETTINGS_BUNDLE_KEY, true)
            }
        }
    }

    /**
     * If both keys are present, only the explanation dialog is shown, because it is checked first.
     * This runs after onActivityCreated, so viewModel is already set, though requestedPermission
     * may be null.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            if (it.containsKey(SHOW_EXPLANATION_BUNDLE_KEY)) {
                if (it.getBoolean(SHOW_EXPLANATION_BUNDLE_KEY, false)) {
                    viewModel?.requestedPermission?.showExplanationDialog(this)
                }
            } else if (it.containsKey(SHOW_GO_TO_SETTINGS_BUNDLE_KEY)) {
                if (it.getBoolean(SHOW_GO_TO_SETTINGS_BUNDLE_KEY, false)) {
                    activity?.let { ac ->
                        viewModel?.requestedPermission?.showGoToSettingsDialog(ac)
                    }
                }
            }
        }
    }
}

private const val KEY_IS_SINGLE_SCREEN = "keyIsSingleScreen"
/**
 * Request codes passed with the resolution, Bluetooth and location-settings launches.
 */
private const val REQUEST_CHECK_ENABLE_LOCATION = 1
private const val REQUEST_CODE_ENABLE_BT = 1000
private const val REQUEST_CODE_ENABLE_LOCATION_SETTINGS = 1002
