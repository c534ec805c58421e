/*
 * Shows one settings page whose content depends on a SettingsCommonView.Type passed in the
 * fragment arguments, serving both the accessories and the other-apps pages. onCreateView inflates
 * the view and reads the type, then calls initSettings. initSettings sets the view's type and,
 * once a SettingsController is present, routes the view's clicks to the controller's listener and
 * sets the page header. The controller can arrive before or after the view exists, so both
 * onCreateView and setSettingsController run initSettings. On a configuration change, the fragment
 * registered under the tag for this type is detached and re-attached.
 */
package com.renreria.mate.settings.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renreria.mate.settings.R
import com.renreria.mate.settings.SettingsController
import com.renreria.mate.settings.view.SettingsCommonView

class FragmentSettingsCommon: SettingsFragment() {

    /**
     * Assigned in onCreateView, which must run before initSettings or onConfigurationChanged reads
     * it.
     */
    private lateinit var type: SettingsCommonView.Type
    private var settingsCommonView: SettingsCommonView? = null

    companion object {
        /**
         * Argument key under which the caller stores a serializable SettingsCommonView.Type.
         */
        const val ARGS_KEY_TYPE = "viewType"

        /**
         * These strings equal the tags of FragmentSettingsType.ACCESSORIES and OTHER_APPS, and
         * onConfigurationChanged looks the fragment up by them.
         */
        const val TAG_ACCESSORIES = "fragment_SettingsAccessories"
        const val TAG_OTHER_APPS = "fragment_SettingsOtherApps"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        settingsCommonView = inflater.inflate(R.layout.fragment_settings_common, container, false) as SettingsCommonView
        // Read after inflation and before initSettings, which needs both the view and the type.
        type = arguments!!.getSerializable(ARGS_KEY_TYPE) as SettingsCommonView.Type
        initSettings()
        return settingsCommonView!!
    }

    override fun initSettings() {
        settingsCommonView?.setType(type)

        // Without a controller, only the view type is applied; the header and click handling wait
        // until setSettingsController runs initSettings again.
        settingsController?.run {
            settingsCommonView?.delegateClickHandling(clickListener as View.OnClickListener)
            when (type) {
                SettingsCommonView.Type.ACCESSORIES -> {
                    setSettingsPageHeader(getString(R.string.settings_header_accessories))
                }
                SettingsCommonView.Type.OTHER_APPS -> {
                    setSettingsPageHeader(getString(R.string.settings_item_other_apps))
                }
            }
        }
    }

    override fun setSettingsController(settingsController: SettingsController) {
        super.setSettingsController(settingsController)
        // Before onCreateView the controller is only stored, and the initSettings call in
        // onCreateView applies it later.
        if (settingsCommonView != null) {
            initSettings()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        requireActivity().supportFragmentManager.beginTransaction().apply {
            // The lookup goes through the activity's fragment manager by tag, so it returns
            // whichever fragment was added under that tag.
            val fragment: Fragment? = when (type) {
                SettingsCommonView.Type.ACCESSORIES -> {
                    requireActivity().supportFragmentManager.findFragmentByTag(
                        TAG_ACCESSORIES
                    )
                }
                SettingsCommonView.Type.OTHER_APPS -> {
                    requireActivity().supportFragmentManager.findFragmentByTag(
                        TAG_OTHER_APPS
                    )
                }
            }

            if(fragment != null) {
                // Detach and re-attach so the view is rebuilt for the new configuration
                detach(fragment)
                attach(fragment)
                commit()
            }
        }
    }
}
