/*
 * Shows one web page in a fragment by loading a URL read from its arguments into the layout's
 * WebView when the view is created.
 */
package com.renreria.uicomponents.termsOfUse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.renreria.uicomponents.R

const val KEY_PRIVACY_NOTICE_URL = "privacy_notice_url"
const val KEY_EULA_URL = "eula_url"

class FragmentEula : Fragment() {

    companion object {
        fun newInstance(): FragmentEula {
            return FragmentEula()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_eula, container, false) as FrameLayout

        // The EULA key wins over the privacy notice key; url stays null when arguments are absent
        // or neither key is set.
        var url: String? = null
        arguments?.apply {
            url = getString(KEY_EULA_URL)
                    ?: getString(KEY_PRIVACY_NOTICE_URL)
        }
        val termsOfUseText = view.findViewById<WebView>(R.id.terms_of_use_text)
        termsOfUseText.loadUrl(url)

        return view
    }
}
