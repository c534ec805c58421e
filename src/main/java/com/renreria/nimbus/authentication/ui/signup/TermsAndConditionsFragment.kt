/*
 * Shows the sign-up step where the user accepts the terms of use and the privacy policy, with part
 * of each label turned into a link that opens its URL in a custom tab. The continue button is
 * enabled only while both of those checkboxes are checked, and it is re-checked on every toggle
 * and once at setup. On continue, the incoming SignUpRequest argument is copied with the marketing
 * consent checkbox value and sent to the profile creation destination. The binding is set in
 * onCreateView, so every later method relies on that having run first.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.databinding.RenreriaIdFragmentTermsAndConditionsBinding
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.utils.ClickableSpanLabel
import com.renreria.nimbus.authentication.ui.utils.launchCustomTab
import com.renreria.nimbus.authentication.ui.utils.setClickableSpan

class TermsAndConditionsFragment : Fragment() {

    /**
     * Set in onCreateView; reading it earlier throws because it is lateinit.
     */
    private lateinit var binding: RenreriaIdFragmentTermsAndConditionsBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RenreriaIdFragmentTermsAndConditionsBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val privacyPolicy = ClickableSpanLabel(
            label = getString(R.string.authentication_privacy_policy_label)
        ) {
            launchCustomTab(getString(R.string.privacy_policy_url))
        }
        // Both labels are filled from the same format string, each with its own clickable label.
        binding.signUpPrivacyPolicyTv.setClickableSpan(
            getString(R.string.authentication_terms_check_box_format),
            privacyPolicy
        )
        val termsOfUse =
            ClickableSpanLabel(label = getString(R.string.authentication_terms_label)) {
                launchCustomTab(getString(R.string.terms_of_use_url))
            }
        binding.signUpTermTv.setClickableSpan(
            getString(R.string.authentication_terms_check_box_format),
            termsOfUse
        )
        binding.signUpTermCheckbox.setOnCheckedChangeListener { _, _ -> invalidateContinueButton() }
        binding.signUpPrivacyPolicyCheckbox.setOnCheckedChangeListener { _, _ -> invalidateContinueButton() }
        // Needed because the listeners fire only on changes; without this call the button keeps
        // whatever enabled state the layout gave it until the first toggle.
        invalidateContinueButton()

        binding.signUpContinueBtn.setOnClickListener {
            // Sends the result under the same "signUpRequest" key that updateRequest reads from
            // the arguments.
            findNavController().navigate(
                R.id.action_terms_to_profileCreation,
                bundleOf("signUpRequest" to updateRequest())
            )
        }
    }

    /**
     * Returns null when no "signUpRequest" was passed, and that null is forwarded as is. The copy
     * keeps every other field and only replaces marketingConsent.
     */
    private fun updateRequest(): SignUpRequest? {
        // A missing argument gives null here.
        val request = arguments?.getParcelable("signUpRequest") as SignUpRequest?
        return request?.copy(
            marketingConsent = binding.signUpEmailNoticeCheckbox.isChecked
        )
    }

    private fun invalidateContinueButton() {
        // For example, terms checked and privacy unchecked gives false, so the button is disabled;
        // the email notice checkbox plays no part.
        binding.signUpContinueBtn.isEnabled =
            binding.signUpTermCheckbox.isChecked && binding.signUpPrivacyPolicyCheckbox.isChecked
    }
}
