/*
 * View for the device settings page. onFinishInflate caches the device rows and controls and sets
 * whether the default color item is visible. Setters format and show the device name, last sync
 * time, battery level, firmware version and background sync state. delegateClickHandling tags the
 * clickable rows and hands all of them one listener. Every field is null until onFinishInflate has
 * run, so setters and delegation called before it throw.
 */
package com.renreria.mate.settings.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renreria.mate.settings.R;
import com.renreria.mate.util.Utils;

public class SettingsDiscoveryView extends BaseLinearLayoutView {

	/**
	 * Shown whenever the level is zero or negative, so the battery text never reads lower than 1%.
	 */
	private static final String MIN_BATTERY_VALUE = "1%";

	private TextView txtDeviceOrientation;
	private TextView txtLiveMode;
	private View deviceNameItem;
	private TextView txtDeviceName;
	private TextView txtLastSynced;
	private TextView txtBatteryLevel;
	private TextView txtFirmwareVersion;
	private SwitchCompat switchBackgroundSync;
	private TextView txtUnpair;
	private TextView migrateStorage;
	private TextView txtDefaultColor;

	public SettingsDiscoveryView(Context context) {
		super(context);
	}

	public SettingsDiscoveryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsDiscoveryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SettingsDiscoveryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Called from delegateClickHandling and again by the fragment on resume; each call replaces
	 * the previous tag and listener.
	 */
	public void enableColumbiaFeatures(OnClickListener onClickListener){
		this.txtLiveMode.setTag("settings_live_mode");
		this.txtLiveMode.setOnClickListener(onClickListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		this.txtDeviceOrientation = ((TextView) findViewById(R.id.txt_device_orientation_header));
		this.txtLiveMode = ((TextView) findViewById(R.id.txt_live_mode_header));
		this.deviceNameItem = findViewById(R.id.settings_item_discovery_name);
		this.txtDeviceName = ((TextView) findViewById(R.id.txt_discovery_name));
		this.txtLastSynced = ((TextView) findViewById(R.id.txt_last_synced));
		this.txtBatteryLevel = ((TextView) findViewById(R.id.txt_battery_level));
		this.txtFirmwareVersion = ((TextView) findViewById(R.id.txt_firmware_version));
		this.switchBackgroundSync = ((SwitchCompat) findViewById(R.id.settings_background_sync_switch));
		this.txtUnpair = ((TextView) findViewById(R.id.txt_debug_unpair_device));
		this.migrateStorage = ((TextView) findViewById(R.id.txt_debug_migrate_data));

		// The default color item is visible only when isBravetecVariant() is true.
		int visibility = View.GONE;
		if(Utils.isBravetecVariant()){
			visibility = View.VISIBLE;
		}
		findViewById(R.id.settings_item_default_color).setVisibility(visibility);
		this.txtDefaultColor = findViewById(R.id.txt_default_color_header);

	}

	@Override
	public void delegateClickHandling(OnClickListener onClickListener) {

		this.txtDeviceOrientation.setTag("settings_device_orientation");
		this.txtDeviceOrientation.setOnClickListener(onClickListener);

		this.txtUnpair.setTag("settings_unpair");
		this.txtUnpair.setOnClickListener(onClickListener);

		this.migrateStorage.setTag("settings_debug_migrate");
		this.migrateStorage.setOnClickListener(onClickListener);

		this.deviceNameItem.setTag("settings_device_name");
		this.deviceNameItem.setOnClickListener(onClickListener);
		// Unlike the other rows, the default color header gets the listener without a tag set
		// here.
		this.txtDefaultColor.setOnClickListener(onClickListener);
		this.enableColumbiaFeatures(onClickListener);

	}

	public void setBackgroundSyncCheckListener(CompoundButton.OnCheckedChangeListener onCheckChangeListener) {
		this.switchBackgroundSync.setOnCheckedChangeListener(onCheckChangeListener);
	}

	public void setDeviceName(String deviceName) {
		this.txtDeviceName.setText(deviceName);
	}

	public void setLastSynced(long unixTimeStamp) {
		// Zero or negative values clear the text. Otherwise the value is passed to DateUtils as
		// milliseconds. A sync three minutes earlier reads as a relative span plus a time of day,
		// and anything older than a week switches to an absolute date.
		if (unixTimeStamp > 0) {
			CharSequence relativeTimeSpanString = DateUtils.getRelativeDateTimeString(getContext(), unixTimeStamp, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
			this.txtLastSynced.setText(relativeTimeSpanString);
		} else {
			this.txtLastSynced.setText(null);
		}
	}

	public void setBatteryLevel(int batteryLevel) {
		// For example, 57 shows "57%", while 0 or -1 falls through to MIN_BATTERY_VALUE.
		if (batteryLevel > 0) {
			String batteryPercentage = batteryLevel + "%";
			this.txtBatteryLevel.setText(batteryPercentage);
		} else {
			this.txtBatteryLevel.setText(MIN_BATTERY_VALUE);
		}
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.txtFirmwareVersion.setText(firmwareVersion);
	}

	public void setBackgroundSyncEnabled(boolean backgroundSyncEnabled) {
		// setChecked notifies any listener already set through setBackgroundSyncCheckListener, so
		// filling this in after wiring also reaches the controller.
		this.switchBackgroundSync.setChecked(backgroundSyncEnabled);
	}

}
