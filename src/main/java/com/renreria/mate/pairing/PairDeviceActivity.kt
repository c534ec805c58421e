/*
 * Hosts the pairing navigation graph and decides what back does on each destination. Two view
 * models scoped to this activity are shared with its fragments. Setting PairingBaseViewModel's
 * startOverAlertShown to true brings up a start-over dialog. PairDeviceCommonViewModel holds the
 * pairing state, and its selected device type is saved to and restored from the instance bundle.
 * When the activity truly finishes and a paired device is stored, the smartpad service is started.
 */
package com.renreria.mate.pairing

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.renreria.mate.connectivity.AppServiceManager
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.view.TintableImageView

/**
 * The host Activity for the pairing navigation flow
 */
class PairDeviceActivity : AppCompatActivity() {

    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    private lateinit var viewModel: PairingBaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pair_device)
        requestScreenOrientation()

        viewModel = ViewModelProvider(this).get(PairingBaseViewModel::class.java)
        // Only true values show the dialog, and false is ignored.
        viewModel.startOverAlertShown.observe(this) {
            if (it) {
                showStartOverAlert()
            }
        }

        findViewById<TintableImageView>(R.id.toolbarBackButton).setOnClickListener { onBackPressed() }

        // isPairingFromSettings is set to true on every creation. readFrom runs only when saved
        // state exists, putting back the device type written in onSaveInstanceState.
        pairDeviceCommonViewModel = ViewModelProvider(this).get(PairDeviceCommonViewModel::class.java).apply {
            isPairingFromSettings = true
            savedInstanceState?.let {
                readFrom(it)
            }
        }
    }

    override fun onBackPressed() {
        // Back handling depends on the nav graph's current destination. A null destination falls
        // through to the default behaviour.
        val currentFragmentId = findNavController(R.id.pair_nav_host_fragment).currentDestination?.id
        when (currentFragmentId) {
            R.id.pairing_success_dest -> {
                // On the success screen, back does nothing while a memory reset is running, so the
                // flow cannot close mid-reset.
                if (!pairDeviceCommonViewModel.isResetMemoryOngoing()) {
                    finish()
                }
            }
            // While scanning or waiting for a tap, back asks for confirmation instead of leaving.
            R.id.scan_for_devices_dest, R.id.tap_to_confirm_dest -> {
                viewModel.startOverAlertShown.value = true
            }
            // From the device choice screen, back closes the whole flow rather than popping a
            // screen.
            R.id.choose_device_dest -> {
                finish()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing separates a real exit from a configuration change, so a change such as
        // rotation does not start the service.
        if (isFinishing) {
            val devicePreferences = Preferences.getDevicePreferences(this)
            if (devicePreferences.hasPairedDevice()) {
                AppServiceManager.startSmartpadService(this)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pairDeviceCommonViewModel.writeTo(outState)
    }

    private fun showStartOverAlert() {
        // With inclusive false, popBackStack drops every screen above choose_device_dest and
        // leaves that screen on top. Cancel simply dismisses the dialog.
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(R.string.on_boarding_button_start_over)
            .setMessage(R.string.on_boarding_restart_pairing_dialog_text)
            .setPositiveButton(R.string.on_boarding_button_start_over) { dialog, _ ->
                findNavController(R.id.pair_nav_host_fragment).popBackStack(R.id.choose_device_dest, false)
            }
            .setNegativeButton(R.string.terms_of_use_cancel) { dialog, _ -> }
            .show()
        alertDialog.applyTitleFontStyle()
    }
}
