/*
 * Root layout of the settings activity. After inflation it caches the toolbar and the fragment
 * container, then forwards toolbar text, visibility, action image, done visibility and click
 * handling to the toolbar. getContainerId exposes the container's view id. Every method depends on
 * onFinishInflate having filled the two fields, which are null before it.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renreria.mate.settings.R;

public class SettingsActivityView extends BaseLinearLayoutView {

	private SettingsToolbarView settingActivityToolbar;
	private FrameLayout settingsContainer;

	public SettingsActivityView(Context context) {
		super(context);
	}

	public SettingsActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingsActivityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		settingsContainer = findViewById(R.id.settings_container);
		settingActivityToolbar = findViewById(R.id.settings_toolbar_view);
	}

	public void setToolbarActionText(String actionText) {
		this.settingActivityToolbar.setActionText(actionText);
	}

	@Override
	public void delegateClickHandling(OnClickListener onClickListener) {
		// The tag is set before the listener is delegated, so the action image's clicks arrive
		// tagged "settings_toolbar_main".
		this.settingActivityToolbar.setActionImageTag("settings_toolbar_main");
		this.settingActivityToolbar.delegateClickHandling(onClickListener);
	}

	public void setToolbarVisibility(boolean visibility) {
		// true maps to VISIBLE and false to GONE, so a hidden toolbar also gives up its layout
		// space.
		this.settingActivityToolbar.setVisibility(visibility ? View.VISIBLE: View.GONE);
	}

	public int getContainerId() {
		return this.settingsContainer.getId();
	}

	public void showCancelButton() { this.settingActivityToolbar.setActionImage(R.drawable.btn_cancel); }

	public void setDoneVisibility(int visibility) {
		this.settingActivityToolbar.setDoneVisibility(visibility);
	}
}
