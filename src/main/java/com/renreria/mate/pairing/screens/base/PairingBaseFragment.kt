/*
 * Base for pairing screens that share the activity-scoped PairDeviceCommonViewModel and may own a
 * screen view model of type T. When T's startOverAlertShown becomes true, a confirmation dialog is
 * shown. Confirming resets the device connection and pops back to a start point that depends on
 * isPairingFromSettings. Subclasses must call super.onActivityCreated so commonViewModel is set
 * before onResume, and must set viewModel only once the view exists.
 */
package com.renreria.mate.pairing.screens.base

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import kotlin.properties.Delegates

open class PairingBaseFragment<T : PairingBaseViewModel> : Fragment() {

    /**
     * Set in onActivityCreated; onResume and startOver fail if it is not yet assigned.
     */
    protected lateinit var commonViewModel: PairDeviceCommonViewModel
    /**
     * Kept so startOver and onDestroy can dismiss the open dialog.
     */
    private var startOverAlert: AlertDialog? = null

    // Whenever a view model is set, show the start-over alert each time it reports being shown
    var viewModel: T? by Delegates.observable(null) { _, _, _ ->
        viewModel?.startOverAlertShown?.observe(viewLifecycleOwner, Observer {
            if (it) showStartOverAlert()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        commonViewModel = ViewModelProvider(requireActivity()).get(PairDeviceCommonViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()
        commonViewModel.shouldDisposeDevice = true
    }

    internal fun showStartOverAlert() {
        startOverAlert = AlertDialog.Builder(requireContext())
                .setTitle(R.string.on_boarding_button_start_over)
                .setMessage(R.string.on_boarding_restart_pairing_dialog_text)
                .setPositiveButton(R.string.on_boarding_button_start_over) { _, _ -> startOver() }
                .setNegativeButton(R.string.terms_of_use_cancel) { _, _ -> }
                .setOnDismissListener {
                    // Any dismissal resets the flag to false. A later click then changes it again
                    // and re-observing does not reshow a stale true.
                    viewModel?.startOverAlertShown?.value = false
                }
                .show()
                .also {
                    it?.applyTitleFontStyle()
                }
    }

    fun startOver() {
        startOverAlert?.dismiss()
        commonViewModel.resetDeviceConnection(true)
        // Inclusive false keeps the target. From settings it returns to choose_device_dest,
        // otherwise to the pairing_nav_graph start.
        findNavController().popBackStack(getStartOverDest(), false)
    }

    override fun onDestroy() {
        // Closes the dialog so it does not outlive the fragment.
        startOverAlert?.dismiss()
        super.onDestroy()
    }

    private fun getStartOverDest() =
            if (commonViewModel.isPairingFromSettings) R.id.choose_device_dest else R.id.pairing_nav_graph

}
