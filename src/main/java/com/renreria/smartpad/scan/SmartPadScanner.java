/*
 * Wraps BleDevicesScanner to find SmartPad devices and report them to a ScanCallback.
 * startDeviceScan sets enabled and starts a scan of scanPeriod milliseconds, provided Bluetooth is
 * on and no scan is running. BleDevicesScanner then calls back here: each raw record becomes a
 * SmartPadInfo, and only those with a recognised device type are forwarded. With autoConnect, each
 * finished scan starts another while enabled stays true. stopDeviceScan clears enabled, which ends
 * that loop and drops late results.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;

import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;

public class SmartPadScanner implements BleDeviceScannerCallback {

	private static final boolean DEBUG = false;

	private static final int DEFAULT_SCAN_PERIOD = 10000;

	/**
	 * Each session-ready pattern is its user-confirmation pattern plus two more bytes.
	 * SmartPadInfo compares whole arrays, so neither pattern matches the other.
	 */
	static final byte[] DISCOVERY_USER_CONFIRMATION_ADV_DATA = new byte[] { 'U', 'G', '-', 'D', 'I', 'S' };
	static final byte[] DISCOVERY_DATA_SESSION_READY_ADV_DATA = new byte[] { 'U', 'G', '-', 'D', 'I', 'S', '.', 's', 'a' };

	static final byte[] MONT_BLANK_USER_CONFIRMATION_ADV_DATA = new byte[] { 'M', 'B', '-', 'D', 'I', 'S' };
	static final byte[] MONT_BLANK_DATA_SESSION_READY_ADV_DATA = new byte[] { 'M', 'B', '-', 'D', 'I', 'S', '.', 's', 'a' };

	static final byte[] MONT_BLANC_COLUMBIA_USER_CONFIRMATION_ADV_DATA = new byte[] { 'U', 'G', '-', 'M', 'A', 'P' };
	static final byte[] MONT_BLANC_COLUMBIA_DATA_SESSION_READY_ADV_DATA = new byte[] { 'U', 'G', '-', 'M', 'A', 'P', '.', 's', 'a' };

	static final byte[] COLUMBIA_CONSUMER_USER_CONFIRMATION_ADV_DATA = new byte[] { 'U', 'G', '-', 'C', 'L', 'R' };
	static final byte[] COLUMBIA_CONSUMER_DATA_SESSION_READY_ADV_DATA = new byte[] { 'U', 'G', '-', 'C', 'L', 'R', '.', 's', 'a' };

	static final byte[] COLUMBIA_CREATIVE_USER_CONFIRMATION_ADV_DATA = new byte[] { 'U', 'G', '-', 'C', 'A', 'T' };
	static final byte[] COLUMBIA_CREATIVE_DATA_SESSION_READY_ADV_DATA = new byte[] { 'U', 'G', '-', 'C', 'A', 'T', '.', 's', 'a' };

	static final byte[] VIPER_USER_CONFIRMATION_ADV_DATA = new byte[] { 'W', 'A', '-', 'V', 'I', 'P' };
	static final byte[] VIPER_DATA_SESSION_READY_ADV_DATA = new byte[] { 'W', 'A', '-', 'V', 'I', 'P', '.', 'S', 'I' };

	static final byte[] BARBERA_USER_CONFIRMATION_ADV_DATA = new byte[] { 'W', 'A', '-', 'B', 'B', 'R' };
	static final byte[] BARBERA_DATA_SESSION_READY_ADV_DATA = new byte[] { 'W', 'A', '-', 'B', 'B', 'R', '.', 'S', 'I' };

	private Context context;

	private BluetoothAdapter bluetoothAdapter;

	private BleDevicesScanner scanner;

	private boolean autoConnect;

	private ScanCallback callback;

	private boolean enabled;

	/**
	 * Passed to the scanner on each startDeviceScan, so changing it affects the next scan, not the
	 * current one.
	 */
	private int scanPeriod = DEFAULT_SCAN_PERIOD;

	private HashMap<String, ScanRecord> scanRecords = new HashMap<String, ScanRecord>();

	public SmartPadScanner(Context context, boolean autoConnect, ScanCallback callback) {
		// Stores the application context, whose lifetime is the app's, rather than the caller's.
		// The caller's context is still used below to look up the Bluetooth service.
		this.context = context.getApplicationContext();
		this.callback = callback;

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		ContentResolver contentResolver = context.getContentResolver();
		scanner = new BleDevicesScanner(this, bluetoothAdapter, contentResolver);
		this.autoConnect = autoConnect;
	}

	public int getScanPeriod() {
		return scanPeriod;
	}

	public void setScanPeriod(int scanPeriod) {
		this.scanPeriod = scanPeriod;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	public boolean isBluetoothEnabled() {
		return bluetoothAdapter.isEnabled();
	}

	public boolean isScanning() {
		return scanner.isScanning();
	}

	public void setBluetoothEnabled(boolean enabled) {
		if (enabled) {
			bluetoothAdapter.enable();
		} else {
			bluetoothAdapter.disable();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Callbacks
	/////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onScanStarted() {
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Results that arrive after stopDeviceScan are dropped.
		if (!enabled) {
			return;
		}
		SmartPadInfo smartPad = new SmartPadInfo(device, scanRecord);
		// A null type means the manufacturer data matched no known pattern.
		if (smartPad.getDeviceType() != null) {
			callback.onDeviceFound(smartPad);
		}
	}

	@Override
	public void onScanFinished() {
		// The restart returns false while a scan is still running or Bluetooth is off. In that
		// case no new scan starts, and the loop stops until startDeviceScan is called again.
		if ((autoConnect) && (enabled)) {
			startDeviceScan();
		}
	}

	@Override
	public void onScanFailed(SmartPadError error) {
		callback.onScanError(error);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Public methods
	/////////////////////////////////////////////////////////////////////////////////////////

	public boolean startDeviceScan() {
		// enabled is set before the checks, so a start that returns false still leaves it true.
		// With autoConnect, a later onScanFinished then tries again.
		enabled = true;
		if (isScanning()) {
			return false;
		}

		scanRecords.clear();

		if (!isBluetoothEnabled()) {
			return false;
		}

		callback.onScanStarted();

		scanner.setScanPeriod(scanPeriod);
		scanner.startScan();

		return true;
	}

	public void stopDeviceScan() {
		enabled = false;
		if (scanner.isScanning()) {
			scanner.stopScan();
		}
	}

	public void dispose() {
		// The scan is stopped without checking isScanning. After the adapter is set to null,
		// methods that use it, such as isBluetoothEnabled and setBluetoothEnabled, throw
		// NullPointerException.
		scanner.stopScan();

		context = null;
		bluetoothAdapter = null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Nested classes
	/////////////////////////////////////////////////////////////////////////////////////////

	private class ScanRecord {

		public String address;

		public byte[] scanRecordBytes;

		public long timestamp;

		/**
		 * The timestamp is the creation time in milliseconds.
		 */
		public ScanRecord(String address, byte[] scanRecord) {
			this.address = address;
			this.scanRecordBytes = scanRecord;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Returns whether the bytes differ from the stored ones, then replaces both the bytes and
		 * the timestamp with the new values.
		 */
		public boolean update(byte[] newBytes, long newPeriod) {
			boolean changed = !Arrays.equals(scanRecordBytes, newBytes);
			timestamp = newPeriod;
			scanRecordBytes = newBytes;
			return changed;
		}

		@Override
		public String toString() {
			// Shows the address, the timestamp and the record bytes in hex.
			return address + "/" + timestamp + "/" + Logger.bytesToHex(scanRecordBytes);
		}
	}

}
