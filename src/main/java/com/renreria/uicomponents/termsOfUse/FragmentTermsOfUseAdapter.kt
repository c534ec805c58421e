/*
 * Supplies a two-page ViewPager with fixed privacy notice and EULA fragments and their titles.
 * Both fragments and both headings are created once in the constructor, so getItem and
 * getPageTitle only pick among them by position.
 */
package com.renreria.uicomponents.termsOfUse

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renreria.uicomponents.R

class FragmentTermsOfUseAdapter(fm: FragmentManager, context: Context, privacyNoticeUrl: String?, eulaUrl: String?)
    : FragmentPagerAdapter(fm) {

    /**
     * These are two FragmentEula instances, and init gives each only its own key so that its
     * lookup resolves to that URL.
     */
    private val fragmentPrivacyNotice = FragmentEula.newInstance()
    private val fragmentEULA = FragmentEula.newInstance()

    private val headingPrivateNotice: String = context.resources.getString(R.string.privacy_notice_heading)
    private val headingEula: String = context.resources.getString(R.string.eula_heading)

    init {
        fragmentPrivacyNotice.arguments = Bundle().apply {
            putString(KEY_PRIVACY_NOTICE_URL,privacyNoticeUrl)
        }
        fragmentEULA.arguments = Bundle().apply {
            putString(KEY_EULA_URL, eulaUrl)
        }
    }

    /**
     * getCount limits the pager to positions 0 and 1; any other position throws.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return fragmentPrivacyNotice
            1 -> return fragmentEULA
            else -> throw IndexOutOfBoundsException("No page at $position")
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Positions outside 0 and 1 get an empty title rather than throwing.
        when (position) {
            0 -> return headingPrivateNotice
            1 -> return headingEula
            else -> return ""
        }
    }

    /**
     * Fixed at 2 to match the two cases in getItem.
     */
    override fun getCount(): Int {
        return 2
    }
}
