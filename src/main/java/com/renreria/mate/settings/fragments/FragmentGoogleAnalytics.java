/*
 * Shows a single switch for the Google Analytics preference. The switch starts from the stored app
 * preferences and reports changes to the settings controller as its check-change listener. Setup
 * needs both an inflated view and a controller. Whichever of onCreateView and
 * setSettingsController runs second triggers it, so the two may arrive in either order.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;

public class FragmentGoogleAnalytics extends SettingsFragment {

	public static final String TAG = "fragment_SettingsGoogleAnalytics";

	public static FragmentGoogleAnalytics newInstance() {

		return new FragmentGoogleAnalytics();
	}

	@Override
	public void setSettingsController(SettingsController controller) {

		super.setSettingsController(controller);

		// getView() stays null until onCreateView has returned, so a controller set before
		// inflation leaves setup to onCreateView.
		View view = getView();
		if (view != null) {
			setup(view);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings_google_analytics, container, false);
		if (this.settingsController != null) {
			setup(view);
		}

		return view;
	}

	private void setup (View view) {

		this.settingsController.setSettingsPageHeader(getString(R.string.settings_google_analytics_header));

		SwitchCompat googleAnalyticsSwitch = view.findViewById(R.id.settings_google_analytics_switch);
		googleAnalyticsSwitch.setChecked(Preferences.getAppPreferences(getContext()).isGoogleAnalyticsEnabled());
		// The listener is attached after setChecked, so seeding the initial value on the first
		// setup does not report a change to the controller.
		googleAnalyticsSwitch.setOnCheckedChangeListener(this.settingsController);
	}
}
