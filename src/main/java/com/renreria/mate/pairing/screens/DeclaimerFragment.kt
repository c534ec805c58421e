/*
 * Shows a disclaimer screen with an accept button and a use-offline button. Accepting sets
 * loginViewModel.disclaimerAccepted to true and returns to the previous screen.
 * InkspacePromoFragment observes that value and starts authentication when it is true. The offline
 * button skips login and goes straight to the pairing success screen.
 */
package com.renreria.mate.pairing.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.login.LoginBaseFragment

class DeclaimerFragment : LoginBaseFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.inkspace_disclaimer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The offline button is made visible in code, whatever its visibility in the layout.
        view.findViewById<View>(R.id.useOfflineButton).visibility = View.VISIBLE
        view.findViewById<View>(R.id.acceptButton).setOnClickListener {
            // The value is set before popping, so the screen underneath sees it when it becomes
            // active again.
            loginViewModel.disclaimerAccepted.dispatchValue(true)
            findNavController().popBackStack()
        }
        view.findViewById<View>(R.id.useOfflineButton).setOnClickListener {
            findNavController().navigate(R.id.to_pairing_success_action)
        }
    }

    /**
     * Left empty: login results are not acted on from this screen.
     */
    override fun onLoginSuccess(migrationNeeded: Boolean) {}
}
