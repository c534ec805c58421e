/*
 * Presents a terms-of-use screen with two tabbed web pages for the privacy notice and EULA, a
 * privacy checkbox and an agree button. The URLs enter through newInstance arguments and are
 * passed to FragmentTermsOfUseAdapter, which feeds the ViewPager linked to the TabLayout. User
 * choices reach the host through TermsOfUseListener, which is held only between onAttach and
 * onDetach. The agree button stays gated by the EULA checkbox.
 */
package com.renreria.uicomponents.termsOfUse

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renreria.uicomponents.R

const val PRIVACY_NOTICE_ACTION_AGREE = "privacy_notice_action_agree"
const val TERMS_AND_CONDITIONS_ACTION_AGREE = "terms_and_conditions_action_agree"

class FragmentTermsOfUse : Fragment() {

    companion object {
        val TAG = "fragment_TermsOfUse"

        /**
         * Both URLs are stored in the arguments Bundle so they survive fragment recreation and are
         * read back in onCreateView.
         */
        fun newInstance(privacyNoticeUrl: String, eulaUrl: String): FragmentTermsOfUse {
            val fragment = FragmentTermsOfUse()
            val args = Bundle()
            args.putString(KEY_PRIVACY_NOTICE_URL, privacyNoticeUrl)
            args.putString(KEY_EULA_URL, eulaUrl)
            fragment.arguments = args
            return fragment
        }
    }

    private var listener: TermsOfUseListener? = null

    /**
     * The host context must implement TermsOfUseListener; any other host makes attaching throw
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentTermsOfUse.TermsOfUseListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement OnArticleSelectedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_terms_of_use, container, false) as ConstraintLayout
        val actionAgree = view.findViewById<Button>(R.id.tv_terms_of_use_action_agree)
        val checkSendUsageStatistics = view.findViewById<CheckBox>(R.id.checkBoxPrivacy)
        val checkAcceptTermOfUse = view.findViewById<CheckBox>(R.id.checkBoxEula)
        val viewPagerTabs = view.findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = view.findViewById<ViewPager>(R.id.view_pager)

        // Without an attached activity the pager gets a null adapter and shows no pages.
        viewPager.adapter = activity?.let {
            FragmentTermsOfUseAdapter(childFragmentManager, it,
                    arguments?.getString(KEY_PRIVACY_NOTICE_URL),
                    arguments?.getString(KEY_EULA_URL)
            )
        }
        viewPagerTabs.setupWithViewPager(viewPager)

        //Check boxes
        checkSendUsageStatistics.tag = PRIVACY_NOTICE_ACTION_AGREE
        // Each toggle of the privacy checkbox is reported at once, independent of the agree
        // button.
        checkSendUsageStatistics.setOnCheckedChangeListener { buttonView, isChecked -> listener?.onAgreeWithPrivacyNotice(isChecked) }

        //Agree button
        actionAgree.tag = TERMS_AND_CONDITIONS_ACTION_AGREE
        actionAgree.setOnClickListener { listener?.onAcceptTermsOfUse() }
        // Starts disabled; the EULA checkbox listener below enables it only while that box is
        // checked.
        actionAgree.isEnabled = false

        //Terms and conditions checker
        checkAcceptTermOfUse.setOnCheckedChangeListener { buttonView, isChecked -> actionAgree.isEnabled = isChecked }

        return view
    }

    interface TermsOfUseListener {
        fun onAgreeWithPrivacyNotice(isChecked: Boolean)
        fun onAcceptTermsOfUse()
    }
}
