/*
 * Base for the settings pages. It keeps the SettingsController for subclasses and offers
 * initSettings as an empty hook they override.
 */
package com.renreria.mate.settings.fragments;

import androidx.fragment.app.Fragment;

import com.renreria.mate.settings.SettingsController;

public class SettingsFragment extends Fragment {

	protected SettingsController settingsController;

	public void setSettingsController(SettingsController controller) {
		this.settingsController = controller;
	}

	public void initSettings() {
		// Override to implement initialization
	}
}
