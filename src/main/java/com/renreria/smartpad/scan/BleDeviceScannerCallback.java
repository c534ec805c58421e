/*
 * Receives the raw results of a Bluetooth LE scan: each device with its RSSI and scan record, then
 * the scan's end or its failure.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothDevice;

import com.renreria.smartpad.enums.SmartPadError;

public interface BleDeviceScannerCallback {
	void onScanStarted();

	void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

	void onScanFinished();

	void onScanFailed(SmartPadError error);
}
