/*
 * Settings page that hands its inflated view to a SettingsController, which sets the page header
 * and handles clicks. The controller may arrive before or after the view is created, so
 * initSettings runs from both onCreateView and setSettingsController. Wiring happens only once
 * both are present. A configuration change rebuilds the page by detaching and re-attaching the
 * fragment.
 */
package com.renreria.mate.settings.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renreria.mate.settings.R
import com.renreria.mate.settings.SettingsController
import com.renreria.mate.settings.view.SettingsAboutView

/** Creates the about page for settings. */
class FragmentSettingsAbout : SettingsFragment() {

    /**
     * Null until onCreateView runs.
     */
    private var settingsAboutView: SettingsAboutView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws if the layout's root is not a SettingsAboutView.
        settingsAboutView = inflater.inflate(R.layout.fragment_settings_about, container, false) as SettingsAboutView
        initSettings()

        return settingsAboutView!!
    }

    override fun initSettings() {
        // Does nothing while no controller is set; setSettingsController calls this again later.
        settingsController?.let {
            it.currentView = settingsAboutView
            it.setSettingsPageHeader(getString(R.string.settings_header_about))

            settingsAboutView?.delegateClickHandling(it.clickListener)
        }
    }

    override fun setSettingsController(settingsController: SettingsController) {
        super.setSettingsController(settingsController)

        if (settingsAboutView != null)
            initSettings()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // requireActivity throws if the fragment is not attached.
        val fragmentManager = requireActivity().supportFragmentManager
        val ft = fragmentManager.beginTransaction()

        // Re-attach the fragment so its layout is rebuilt for the new configuration
        val aboutFragment = fragmentManager.findFragmentByTag(TAG)
        // Only a fragment added under TAG is found here; otherwise nothing is rebuilt.
        if (aboutFragment != null) {
            ft.detach(aboutFragment)
            ft.attach(aboutFragment)
            ft.commit()
        }
    }

    companion object {
        const val TAG = "fragment_SettingsAbout"
    }
}
