/*
 * Shows the screen after a device pairs and decides where the user goes next when the primary
 * button is pressed: the host activity finishes if pairing began from settings, otherwise the
 * migration screen or the library opens. onActivityCreated sets up both view models, marks
 * onboarding done and wires the observers, and the click handlers set in onViewCreated depend on
 * the shared view model assigned there. Tapping the device image five times raises a LiveData flag
 * that shows a confirmation dialog for resetting device memory. A touch-blocking overlay stays up
 * until the shared view model reports that deleting files has finished.
 */
package com.renreria.mate.pairing.screens.success

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.connectivity.AppServiceManager
import com.renreria.mate.nimbusmigration.NimbusMigrationActivity
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.common.FiveTimeClickListener
import com.renreria.mate.pairing.screens.base.PairingBaseFragment
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.view.DeviceConnectionView

class PairingSuccessFragment : PairingBaseFragment<PairingSuccessViewModel>() {

    /**
     * Activity-scoped, so it is shared with the other pairing screens; it is assigned in
     * onActivityCreated, so the click lambdas and onResume rely on that having run first.
     */
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pairing_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).
                primaryButton.setOnClickListener {
                    pairDeviceCommonViewModel.resetDeviceConnection(false)
                    AppServiceManager.startSmartpadService(requireContext())

                    // From settings, only the host activity is finished; on the onboarding path
                    // the fragment argument picks migration or the library.
                    if (pairDeviceCommonViewModel.isPairingFromSettings) {
                        requireActivity().finish()
                    }
                    else {
                        // requireArguments throws if the fragment was created without arguments; a
                        // missing key reads as false, so the library opens.
                        if (requireArguments().getBoolean(MIGRATION_NEEDED)) {
                            startMigrationActivity()
                        } else {
                            goToLibrary()
                        }
                    }

                    // Logged after navigation has started, in every branch, using the selected
                    // device type's enum name.
                    FirebaseAnalyticsUtils.getInstance(requireContext()).makeOnBoardingDoneAnalyticsEvent(
                            pairDeviceCommonViewModel.selectedDeviceType.name)
                }

        // Hidden gesture: tapping the device image five times offers a memory reset for supported devices
        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).
                getImageView().setOnClickListener(FiveTimeClickListener {
                    val devicePreferences = Preferences.getDevicePreferences(context)
                    val nimbusRenreriaDeviceType = devicePreferences.renreriaDeviceType
                    // Compares by enum name, so only these two device types get the reset offer;
                    // for any other type the taps do nothing.
                    if (nimbusRenreriaDeviceType.name == RenreriaDeviceType.BAMBOO_SPARK.name || nimbusRenreriaDeviceType.name == RenreriaDeviceType.MB_AUGMENTED_PAPER.name) {
                        // Setting the flag makes the observer registered in onActivityCreated show
                        // the dialog; the safe calls skip this if viewModel is null.
                        viewModel?.showResetMemoryAlert?.value = true
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // Cleared on each resume, so the flag is false whenever this screen is in front, whatever
        // an earlier screen set.
        pairDeviceCommonViewModel.shouldDisposeDevice = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Fragment-scoped; onPairingFinished runs each time this method does, including after
        // recreation, so onboarding is marked complete again.
        viewModel = ViewModelProvider(this).get(PairingSuccessViewModel::class.java).apply {
            onPairingFinished()
            // Bound to the view lifecycle; only true shows the dialog, and the dismiss listener
            // sets it back to false so later taps can raise it again.
            showResetMemoryAlert.observe(viewLifecycleOwner, Observer {
                if (it) {
                    showResetMemoryAlert()
                }
            })
        }

        pairDeviceCommonViewModel = ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
        // Hides the overlay that the reset dialog made visible once deletion is reported done;
        // false values leave it in place.
        pairDeviceCommonViewModel.deleteAllFilesFinished.observe(viewLifecycleOwner, Observer {
            if (it){
                requireView().findViewById<RelativeLayout>(R.id.loadingTouchIntercept).visibility = View.GONE
            }
        })

        // Relabels the button to match the branch in the click handler that just finishes the
        // activity.
        if (commonViewModel.isPairingFromSettings) {
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).
                    primaryButton.setText(R.string.application_button_finish)
        }
    }

    private fun goToLibrary() {
        val intentToLibrary = ActivityHelper.intentTo(Activities.Library).apply {
            // CLEAR_TASK with NEW_TASK starts the library in a fresh task and removes the pairing
            // activities, so back does not return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intentToLibrary)
    }

    private fun startMigrationActivity() {
        NimbusMigrationActivity.start(this)
    }

    private fun showResetMemoryAlert() {
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.device_memory_reset_alert_title)
                .setMessage(R.string.device_memory_reset_alert_description)
                .setPositiveButton(R.string.device_memory_reset_btn_text) { _, _ ->
                    requireView().findViewById<RelativeLayout>(R.id.loadingTouchIntercept).visibility = View.VISIBLE
                    // Swallow touches while the reset is running
                    requireView().findViewById<RelativeLayout>(R.id.loadingTouchIntercept).setOnClickListener {  }
                    // The overlay is shown and given an empty click listener before the reset
                    // starts so touches cannot reach the screen beneath; it stays until
                    // deleteAllFilesFinished emits true.
                    pairDeviceCommonViewModel.resetMemory()
                }
                .setNegativeButton(R.string.common_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    // Runs after either button, because the dialog is not cancelable, and resets
                    // the flag so the next true shows it again.
                    viewModel?.showResetMemoryAlert?.value = false
                }
                .setCancelable(false)
                .show()
                .applyTitleFontStyle()
    }

    companion object {
        /**
         * Argument key read in the button handler; when it is absent, the value is false.
         */
        private const val MIGRATION_NEEDED = "migrationNeeded"
    }
}
