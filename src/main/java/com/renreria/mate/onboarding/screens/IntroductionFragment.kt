/*
 * Shows the first onboarding screen, where a DeviceConnectionView offers two actions: pair a
 * device through the navigation graph, or log in. Login comes from LoginBaseFragment, which
 * reports back through onLoginSuccess. The Bravetec variant skips login and completes onboarding
 * directly. Completing stores the completion and hint flags in app preferences and, unless a
 * migration must run first, restarts the task on the library screen.
 */
package com.renreria.mate.onboarding.screens

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.renreria.mate.nimbusmigration.NimbusMigrationActivity
import com.renreria.mate.onboarding.R
import com.renreria.mate.pairing.login.LoginBaseFragment
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper
import com.renreria.mate.util.Utils
import com.renreria.mate.view.DeviceConnectionView

class IntroductionFragment : LoginBaseFragment() {

    /**
     * Lazy, so requireContext() runs only on first use inside a click listener, when the fragment
     * is attached and the call cannot throw.
     */
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(requireContext().applicationContext)
    }

    /**
     * Initializes view with layout of this fragment
     *
     * @param inflater           instance
     * @param container          of target view
     * @param savedInstanceState bundle with saved state
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_introduction, container, false);
    }

    /**
     * Handle view created event here
     *
     * @param view               created view instance
     * @param savedInstanceState bundle with saved state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).primaryButton.setOnClickListener {
            findNavController().navigate(R.id.to_pairing_flow_action)
            firebaseAnalyticsUtils.makePairDeviceAnalyticsEvent()
        }

        requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).secondaryButton.setOnClickListener {
            // The Bravetec variant has no login step. The secondary button marks onboarding
            // complete and opens the library directly.
            if (!Utils.isBravetecVariant()) {
                startLogin()
                firebaseAnalyticsUtils.makeOnBoardingLoginAnalyticsEvent()
            } else {
                completeOnBoarding(true)
            }
        }

        // On the Bravetec variant the view's description is also hidden; other variants keep the
        // layout's default.
        if (Utils.isBravetecVariant()) {
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDescriptionVisibility(false)
        }

    }

    /**
     * When migration is needed, onboarding is still marked complete, but the migration activity
     * opens instead of the library.
     */
    override fun onLoginSuccess(migrationNeeded: Boolean) {
        if (migrationNeeded) {
            completeOnBoarding(false)
            startMigrationActivity()
        } else {
            completeOnBoarding(true)
        }
    }

    private fun startMigrationActivity() {
        NimbusMigrationActivity.start(this)
    }

    /**
     * The flags are written before the library starts, so later launches see onboarding as done;
     * both hint setters receive 1.
     */
    private fun completeOnBoarding(navigateToLibrary: Boolean) {
        Preferences
                .getAppPreferences(requireContext())
                .apply {
                    setOnBoardingCompleted(true)
                    setKeySplitHintShown(1)
                    setPreviewHintShown(1)
                }

        if (navigateToLibrary) {
            val intent = ActivityHelper.intentTo(Activities.Library)
            // CLEAR_TASK with NEW_TASK makes the library the root of a fresh task, so pressing
            // back there does not return to onboarding.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

}
