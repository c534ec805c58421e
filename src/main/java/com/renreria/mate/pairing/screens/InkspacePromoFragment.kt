/*
 * Runs a promo screen that offers login, sign-up or offline use. On the Bravetec variant, login
 * and sign-up first open the disclaimer screen and record the request on loginViewModel.
 * Authentication then waits until disclaimerAccepted turns true, which is observed in
 * onActivityCreated. Other variants start login or sign-up directly. Both buttons stay disabled
 * while a request runs and are re-enabled only in onLoginFailed. Success navigates to the success
 * screen, or to the migration variant of it.
 */
package com.renreria.mate.pairing.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renreria.mate.pairing.R
import com.renreria.mate.pairing.login.LoginBaseFragment
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Utils

class InkspacePromoFragment : LoginBaseFragment() {
    /**
     * Lazy because requireContext throws until the fragment is attached, so it cannot be built
     * when the fragment is constructed.
     */
    private val firebaseAnalyticsUtils by lazy { FirebaseAnalyticsUtils.getInstance(requireContext()) }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_inkspace_promo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            // Disabling both buttons stops a second request from being started while one is
            // pending.
            setButtonEnabled(false)
            if (Utils.isBravetecVariant()) {
                findNavController().navigate(R.id.to_pairing_declaimer_action)
                // This only records the request; performAuthentication runs later, once the
                // disclaimer is accepted.
                loginViewModel.requestLogin()
            } else {
                startLogin()
                firebaseAnalyticsUtils.makeSignUpAnalyticsEvent(
                        Preferences.getDevicePreferences(requireContext()).renreriaDeviceType.name)
            }
        }
        requireView().findViewById<Button>(R.id.signUpButton).setOnClickListener {
            setButtonEnabled(false)
            if (Utils.isBravetecVariant()) {
                findNavController().navigate(R.id.to_pairing_declaimer_action)
                loginViewModel.requestSignUp()
            } else {
                startSignUp()
            }
        }
        // Skips authentication entirely and logs the offline choice with the device type name.
        requireView().findViewById<TextView>(R.id.useOfflineButton).setOnClickListener {
            findNavController().navigate(R.id.to_pairing_success_action)
            firebaseAnalyticsUtils.makeUseOfflineAnalyticsEvent(
                    Preferences.getDevicePreferences(requireContext()).renreriaDeviceType.name)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed. A true
        // value already held when it attaches is also delivered, so authentication starts again
        // after the view is recreated.
        loginViewModel.disclaimerAccepted.observe(viewLifecycleOwner, Observer { isAccepted ->
            if (isAccepted) {
                setButtonEnabled(false)
                performAuthentication()
            }
        })
    }

    /**
     * Uses requireView, so it must only run while the view exists.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.signUpButton).isEnabled = enabled
        requireView().findViewById<Button>(R.id.loginButton).isEnabled = enabled
    }

    override fun onLoginSuccess(migrationNeeded: Boolean) {
        // The migration flag chooses between the two success destinations.
        if (migrationNeeded) {
            findNavController().navigate(R.id.to_pairing_success_and_migration_action)
        } else {
            findNavController().navigate(R.id.to_pairing_success_action)
        }
    }

    override fun onLoginFailed() {
        // Re-enables both buttons so the user can try again.
        setButtonEnabled(true)
    }
}
