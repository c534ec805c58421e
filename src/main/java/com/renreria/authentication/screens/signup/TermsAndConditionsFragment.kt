/*
 * Shows the terms and privacy consent screen. Two labels get tappable spans that open the matching
 * policy page in a custom tab. The continue button is enabled only while both required boxes are
 * checked. On continue, the sign-up request from the arguments is copied with the
 * marketing-consent box state and passed to the next destination under the same key.
 */
package com.renreria.authentication.screens.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renreria.authentication.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.utils.ClickableSpanLabel
import com.renreria.nimbus.authentication.ui.utils.launchCustomTab
import com.renreria.nimbus.authentication.ui.utils.setClickableSpan

private const val PRIVACY_POLICY_URL = "https://www.company.example/privacy"

private const val TERMS_OF_USE_URL = "https://www.company.example/terms-of-use"

class TermsAndConditionsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.renreria_id_fragment_terms_and_conditions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both text views use the same format string and differ only in the label and the page
        // that the span opens.
        ClickableSpanLabel(getString(R.string.authentication_privacy_policy_label)) {
            launchCustomTab(
                PRIVACY_POLICY_URL
            )
        }.run {
            requireView().findViewById<TextView>(R.id.signUpPrivacyPolicyTv)
                .setClickableSpan(
                    getString(R.string.authentication_terms_check_box_format),
                    this
                )
        }
        ClickableSpanLabel(getString(R.string.authentication_terms_label)) {
            launchCustomTab(
                TERMS_OF_USE_URL
            )
        }.run {
            requireView().findViewById<TextView>(R.id.signUpTermTv)
                .setClickableSpan(
                    getString(R.string.authentication_terms_check_box_format),
                    this
                )
        }

        // A change to either box re-evaluates the button. The listener's checked value is ignored
        // because both boxes are read again.
        requireView().findViewById<CheckBox>(R.id.signUpTermCheckbox)
            .setOnCheckedChangeListener { _, _ ->
                invalidateContinueButton()
            }

        requireView().findViewById<CheckBox>(R.id.signUpPrivacyPolicyCheckbox)
            .setOnCheckedChangeListener { _, _ ->
                invalidateContinueButton()
            }

        // Runs once at the start so the button matches the initial box states before any change.
        invalidateContinueButton()

        requireView().findViewById<Button>(R.id.signUpContinueBtn).setOnClickListener {
            // The copied request is sent under the same key this fragment reads its own request
            // from.
            findNavController().navigate(
                R.id.action_terms_to_profileCreation, bundleOf("signUpRequest" to updateRequest())
            )
        }
    }

    /**
     * Returns null when there are no arguments or no request under the key. The marketing box is
     * only recorded and never required for continuing.
     */
    private fun updateRequest(): SignUpRequest? {
        return this.arguments?.getParcelable<SignUpRequest>("signUpRequest")?.copy(
            marketingConsent = requireView().findViewById<CheckBox>(R.id.signUpEmailNoticeCheckbox).isChecked
        )
    }

    private fun invalidateContinueButton() {
        val continueButton = requireView().findViewById<Button>(R.id.signUpContinueBtn)

        val termsChecked = requireView().findViewById<CheckBox>(R.id.signUpTermCheckbox).isChecked
        val privacyCheckbox =
            requireView().findViewById<CheckBox>(R.id.signUpPrivacyPolicyCheckbox).isChecked

        // For example, terms checked and privacy unchecked gives false, which disables the button.
        continueButton.isEnabled = termsChecked and privacyCheckbox
    }

}
