/*
 * Reports a scan for pads, giving each pad found as a SmartPadInfo.
 */
package com.renreria.smartpad.scan;

import com.renreria.smartpad.enums.SmartPadError;

public interface ScanCallback {
	void onScanStarted();

	void onDeviceFound(SmartPadInfo smartPad);

	void onScanError(SmartPadError error);
}
