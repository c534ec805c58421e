/*
 * Binds the device settings page, a SettingsDiscoveryView, to the settings controller.
 * initSettings hands clicks and background-sync changes to the controller, registers the view as
 * current, fills in the device info, sets the header and colors the live mode header from the
 * precondition color. It runs from whichever of onCreateView and setSettingsController comes
 * second. onResume registers the view again and rebinds live mode clicks. With no paired device,
 * it also passes a device settings request to the controller.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsDiscoveryView;

public class FragmentSettingsDiscovery extends SettingsFragment {

	public static final String TAG = "fragments_SettingsDiscovery";

	private SettingsDiscoveryView settingsDiscoveryView;

	@Override
	public void setSettingsController(SettingsController controller) {

		super.setSettingsController(controller);

		if (settingsDiscoveryView != null) {
			initSettings();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		settingsDiscoveryView = (SettingsDiscoveryView) inflater.inflate(R.layout.fragment_settings_discovery, container, false);
		// Called here even without a controller, because initSettings does nothing until a
		// controller exists.
		initSettings();
		return settingsDiscoveryView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (settingsController != null) {
			// The paired-device check reads device preferences through the view's context, so it
			// needs onCreateView to have run first.
			if(!Preferences.getDevicePreferences(settingsDiscoveryView.getContext()).hasPairedDevice()) {
				this.settingsController.handleDeviceSettingsRequest(true);
			}
			settingsDiscoveryView.enableColumbiaFeatures(this.settingsController.getClickListener());
			// The view is registered again on each resume, so the controller targets this page
			// whenever it comes back to the foreground.
			settingsController.setCurrentView(settingsDiscoveryView);
		}
	}

	@Override
	public void initSettings() {

		if (settingsController != null) {
			settingsDiscoveryView.delegateClickHandling(this.settingsController.getClickListener());
			settingsDiscoveryView.setBackgroundSyncCheckListener(this.settingsController);
			settingsController.setCurrentView(settingsDiscoveryView);
			settingsController.fillDeviceInfoSettings(settingsDiscoveryView);
			settingsController.setSettingsPageHeader(getString(R.string.settings_header_device_settings));

			// The observer is tied to the view lifecycle and ends with the view. A null color
			// leaves the header's current color as it is.
			settingsController.getConnectionPreconditionsColor().observe(getViewLifecycleOwner(), color -> {
				if (color != null) {
					((TextView) settingsDiscoveryView.findViewById(R.id.txt_live_mode_header)).setTextColor(color);
				}
			});
		}
	}
}
