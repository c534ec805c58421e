/*
 * Hosts the onboarding navigation graph and decides what the back button does on each destination.
 * It shares two activity-scoped view models with the screens. When the startOverAlertShown flag
 * becomes true, a start-over confirmation dialog appears. PairDeviceCommonViewModel state is
 * copied into and out of the instance-state bundle. Both the start-over path and the choose-device
 * path pop the back stack down to the introduction destination.
 */
package com.renreria.mate.onboarding

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.screens.base.PairingBaseViewModel
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle

class OnboardingActivity : AppCompatActivity() {

    private lateinit var viewModel: PairingBaseViewModel
    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        requestScreenOrientation()

        // The activity is the lifecycle owner, so the dialog opens only while the activity is at
        // least started, whichever code set the flag to true.
        viewModel = ViewModelProvider(this).get(PairingBaseViewModel::class.java).apply {
            startOverAlertShown.observe(this@OnboardingActivity) { shown ->
                if (shown)
                    showStartOverAlert()
            }
        }
        pairDeviceCommonViewModel = ViewModelProvider(this).get(PairDeviceCommonViewModel::class.java)

        // Runs only on re-creation, when a saved bundle exists; a fresh start keeps the view
        // model's own defaults.
        savedInstanceState?.let {
            pairDeviceCommonViewModel.readFrom(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with readFrom in onCreate, so this data survives process death, which a ViewModel
        // alone does not.
        pairDeviceCommonViewModel.writeTo(outState)
    }

    // Back button handling depends on the current destination:
    // - scanning and tap to confirm destinations ask the user whether to start over
    // - choose device returns the user to the introduction fragment
    // - introduction and inkspace promo finish the activity
    // - pairing success finishes the activity unless a memory reset is ongoing
    override fun onBackPressed() {
        findNavController(R.id.onboarding_nav_host_fragment).also {
            // A null current destination falls through to the else branch and the default back
            // handling.
            when (it.currentDestination?.id) {
                R.id.introduction_dest,
                R.id.inkspace_promo_dest -> finish()

                R.id.scan_for_devices_dest,
                R.id.tap_to_confirm_dest -> viewModel.startOverAlertShown.value = true

                // While a memory reset is ongoing, the press is swallowed and the user stays on
                // this screen.
                R.id.pairing_success_dest -> {
                    if (!pairDeviceCommonViewModel.isResetMemoryOngoing()) {
                        pairDeviceCommonViewModel.shouldDisposeDevice = true
                        finish()
                    }
                }

                // inclusive = false pops only the entries above the introduction destination and
                // keeps it as the top.
                R.id.choose_device_dest -> it.popBackStack(R.id.introduction_dest, false)

                else -> super.onBackPressed()
            }
        }
    }

    /**
     * Both buttons dismiss the dialog, but only the positive one navigates, returning to the
     * introduction destination as the choose-device case does.
     */
    private fun showStartOverAlert() {
        val dlg = AlertDialog.Builder(this)
            .setTitle(com.renreria.mate.pairing.R.string.on_boarding_button_start_over)
            .setMessage(com.renreria.mate.pairing.R.string.on_boarding_restart_pairing_dialog_text)
            .setPositiveButton(com.renreria.mate.pairing.R.string.on_boarding_button_start_over) { _, _ ->
                findNavController(R.id.onboarding_nav_host_fragment).popBackStack(R.id.introduction_dest, false)
            }
            .setNegativeButton(com.renreria.mate.pairing.R.string.terms_of_use_cancel) { _, _ -> }
            .show()
        // The style is applied to the dialog instance that show() returns, after it is displayed.
        dlg.applyTitleFontStyle()
    }
}
