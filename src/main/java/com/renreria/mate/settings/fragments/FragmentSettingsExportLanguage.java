/*
 * Lists handwriting recognition languages in a SettingsInkspaceHWRLanguageView and leaves loading
 * and picking to an HWRLanguageController, which reports back through the Listener methods.
 * initSettings wires the view to the settings controller when one exists, then creates the
 * language controller or points it at the current view, using the fragment arguments. onStart asks
 * it for languages. A picked language returns to the activity as a "selectedLanguage" extra with
 * RESULT_OK, and a connection error returns RESULT_NO_INTERNET; both then go back.
 */
package com.renreria.mate.settings.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreria.mate.controller.HWRLanguageController;
import com.renreria.mate.settings.R;
import com.renreria.mate.settings.SettingsController;
import com.renreria.mate.settings.view.SettingsInkspaceHWRLanguageView;
import com.renreria.mate.util.Utils;

public class FragmentSettingsExportLanguage extends SettingsFragment implements HWRLanguageController.Listener {

	public static final String TAG = "fragment_SettingsExportLanguage";

	/**
	 * The value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
	 * connection failure apart from both.
	 */
	private static final int RESULT_NO_INTERNET = 2;

	private SettingsInkspaceHWRLanguageView languageView;
	private HWRLanguageController languageController;

	@Override
	public void setSettingsController(SettingsController controller) {
		super.setSettingsController(controller);

		if (languageView != null) {
			initSettings();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		languageView = (SettingsInkspaceHWRLanguageView) inflater.inflate(R.layout.fragment_settings_hwr_language, container, false);
		initSettings();

		return languageView;
	}

	@Override
	public void initSettings() {

		if (settingsController != null) {
			if(Utils.isBravetecVariant()) {
				this.settingsController.setDoneVisibility(View.VISIBLE);
			}

			languageView.setOnClickListener(this.settingsController.getClickListener());
			settingsController.setCurrentView(languageView);
			settingsController.setSettingsPageHeader(getString(R.string.settings_item_export_language_header));
		}

		// This part runs even without a settings controller, so the language list is set up as
		// soon as the view exists. A second call keeps the same controller, reloads the arguments
		// and points it at the newly inflated view.
		if (languageController == null) {
			languageController = new HWRLanguageController(this, languageView);
			languageController.setup(getArguments());
		} else {
			languageController.setup(getArguments());
			languageController.setLanguageListView(languageView);
		}
	}

	@Override
	public void onDestroyView() {
		// Hides the done button again, undoing the VISIBLE set in initSettings under the same
		// variant check.
		if(Utils.isBravetecVariant()) {
			this.settingsController.setDoneVisibility(View.GONE);
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();

		// languageController exists here because onCreateView, which calls initSettings, always
		// runs before onStart.
		languageController.requestLanguage();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onLanguageSelected(String language) {

		Intent data = new Intent();
		data.putExtra("selectedLanguage", language);
		requireActivity().setResult(Activity.RESULT_OK, data);
		requireActivity().onBackPressed();
	}

	@Override
	public void onConnectionError() {
		// Unlike a language pick, no data Intent is attached here; only the result code is set.
		requireActivity().setResult(RESULT_NO_INTERNET);
		requireActivity().onBackPressed();
	}

	@Override
	public void onExportLanguageSelected(String language) {

		// An export language pick stays inside the settings flow and goes to the controller,
		// instead of closing the screen.
		this.settingsController.setSelectedExportLanguage(language);
	}
}
