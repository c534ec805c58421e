/*
 * Shows the end-user licence agreement in a WebView and records that the user accepted it. Tapping
 * agree stores the EULA flag in app preferences, moves to the introduction screen and logs an
 * analytics event. If onboarding is completed and the EULA already accepted, the agree button is
 * hidden and the screen only displays the text.
 */
package com.renreria.mate.onboarding.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renreria.mate.onboarding.R
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Utils
import java.util.Locale

class TermsAndConditionsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The string resource holds the address handed directly to loadUrl.
        requireView().findViewById<WebView>(R.id.termsOfUseWebView).loadUrl(requireContext().getString(R.string.eula_html_path))

        if (Utils.isBravetecVariant()) {
            requireView().findViewById<TextView>(R.id.agreeButton).text = requireView().findViewById<TextView>(R.id.agreeButton).text.toString().lowercase(Locale.ROOT).capitalize()
        }

        requireView().findViewById<TextView>(R.id.agreeButton).setOnClickListener {
            Preferences.getAppPreferences(context).setOnEulaAccepted(true)
            findNavController().navigate(R.id.to_introduction_action)
            FirebaseAnalyticsUtils.getInstance(requireContext()).makeTermsAcceptedAnalyticsEvent()
        }

        val appPreferences = Preferences.getAppPreferences(requireContext())
        // The button is hidden only when both flags are true; a user with completed onboarding but
        // no stored acceptance still sees it.
        if (appPreferences.isOnBoardingCompleted && appPreferences.isEulaAccepted) {
            requireView().findViewById<TextView>(R.id.agreeButton).visibility = View.GONE
        }
    }

    companion object{
        const val TAG = "TermsAndConditionsFragment"

        /**
         * Lets Java callers write TermsAndConditionsFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): TermsAndConditionsFragment {
            return TermsAndConditionsFragment()
        }
    }
}
