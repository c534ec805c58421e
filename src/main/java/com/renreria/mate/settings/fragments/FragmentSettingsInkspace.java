/*
 * Fills the user and sync settings page with the sync status, user name, last sync time and the
 * visibility of the export language entry. Clicks and check changes on the page go to the settings
 * controller. initSettings runs from whichever of onCreateView and setSettingsController comes
 * second. When the view is destroyed, a controller that is present re-checks sync conditions.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsInkspaceView;
import com.renreria.mate.util.Utils;

public class FragmentSettingsInkspace extends SettingsFragment {

	public static final String TAG = "fragment_SettingsInkspace";

	private SettingsInkspaceView settingsInkspaceView;

	@Override
	public void setSettingsController(SettingsController controller) {
		super.setSettingsController(controller);

		if (settingsInkspaceView != null) {
			initSettings();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		settingsInkspaceView = (SettingsInkspaceView) inflater.inflate(R.layout.fragment_settings_connect_device, container, false);
		initSettings();

		return settingsInkspaceView;
	}

	@Override
	public void initSettings() {

		// This is set before the controller check, so the view shows the synced text even while no
		// controller is attached.
		settingsInkspaceView.setSyncStatus(getString(R.string.settings_item_sync_status_synced));

		if (settingsController != null) {
			settingsInkspaceView.delegateClickHandling(settingsController.getClickListener());
			settingsInkspaceView.setUsername(settingsController.getUserName());
			settingsInkspaceView.setLastSynced(settingsController.getLastSyncTime());

			// The export language entry shows only with text recognition rights and when
			// isBravetecVariant() is false.
			boolean handwriting = settingsController.hasTextRecognitionRights() && !Utils.isBravetecVariant();
			settingsInkspaceView.findViewById(R.id.settings_item_export_language).setVisibility(handwriting ? View.VISIBLE : View.GONE);

			settingsInkspaceView.setOnCheckChangeListener(settingsController);
			settingsController.initSyncStatus();
			// The view is registered as current before toggleCheckButtons receives it.
			settingsController.setCurrentView(settingsInkspaceView);
			settingsController.toggleCheckButtons(settingsInkspaceView);

			settingsController.setSettingsPageHeader(getString(R.string.settings_item_user_settings));
		}
	}

	@Override
	public void onDestroyView() {
		if (settingsController != null) {
			// Without a controller, leaving the page skips the sync check; with one, the check
			// runs before the view is torn down.
			settingsController.checkSyncConditions();
		}
		super.onDestroyView();
	}
}
