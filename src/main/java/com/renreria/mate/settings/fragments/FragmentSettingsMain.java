/*
 * initSettings hands clicks to the controller, makes this view current, sets the header and colors
 * the discovery item from the precondition color. With the variant flag set, it hides other apps,
 * starts a package download for each non-null export language, and colors that item from the
 * controller. Without the flag, it hides templates and export language. initSettings runs from
 * whichever of onCreateView and setSettingsController comes second.
 */
package com.renreria.mate.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsMainView;
import com.renreria.mate.util.Utils;

/**
 * Top-level settings list. Some items are hidden depending on isBravetecVariant().
 */
public class FragmentSettingsMain extends SettingsFragment {

	public static final String TAG = "fragment_SettingsMain";

	private SettingsMainView settingsMainView;

	@Override
	public void setSettingsController(SettingsController controller) {
		super.setSettingsController(controller);

		if (settingsMainView != null) {
			initSettings();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		settingsMainView = (SettingsMainView) inflater.inflate(R.layout.fragment_settings_main, container, false);
		initSettings();

		return settingsMainView;
	}

	@Override
	public void initSettings() {
		if (settingsController != null) {
			settingsMainView.delegateClickHandling(settingsController.getClickListener());
			settingsController.setCurrentView(settingsMainView);
			settingsController.setSettingsPageHeader(getString(R.string.settings_header_settings));

			// Each observer is bound to the view lifecycle, so all of them go away with the view.
			// A repeat initSettings on the same view adds another set of observers.
			settingsController.getConnectionPreconditionsColor().observe(getViewLifecycleOwner(), color -> {
				if (color != null) {
					((TextView) settingsMainView.findViewById(R.id.txt_settings_item_discovery)).setTextColor(color);
				}
			});

			if(Utils.isBravetecVariant()) {
				settingsMainView.findViewById(R.id.txt_settings_item_other_apps).setVisibility(View.GONE);
				// LiveData delivers the value it already holds when the observer becomes active,
				// so a language set before this page opened also starts a download.
				settingsController.getExportLanguageLiveData().observe(getViewLifecycleOwner(), language -> {
					if (language != null) {
						settingsController.downloadNewPackage();
					}
				});
				settingsController.getExportLanguageColor().observe(getViewLifecycleOwner(), color -> {
					if (color != null) {
						((TextView) settingsMainView.findViewById(R.id.txt_settings_export_language)).setTextColor(color);
					}
				});
			} else {
				settingsMainView.findViewById(R.id.txt_settings_item_templates).setVisibility(View.GONE);
				settingsMainView.findViewById(R.id.txt_settings_export_language).setVisibility(View.GONE);
			}
		}
	}
}
