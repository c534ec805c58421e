/*
 * Wraps SmartPadScanner so callers see each found pad as an InkDeviceInfo whose pad type is mapped
 * to an InkDeviceType. At most one scanner is held at a time: scan replaces it and stop ends it.
 */
package com.renreria.cdl;

import android.content.Context;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.scan.ScanCallback;
import com.renreria.smartpad.scan.SmartPadInfo;
import com.renreria.smartpad.scan.SmartPadScanner;

/**
 * Scans for smart pads until stop is called, reporting every advertisement of a known pad type.
 * Each report carries a new InkDeviceInfo stamped with the time it was found.
 */
public class InkDeviceScanner {

    private final Context context;
    private SmartPadScanner scanner;

    public InkDeviceScanner(Context context) {
        this.context = context;
    }

    public void scan(final Callback callback) {
        // Stopping first means a repeated scan call replaces the running scan instead of leaving
        // two scanners running.
        stop();
        scanner = new SmartPadScanner(context, true, new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onDeviceFound(SmartPadInfo smartPad) {
                callback.onDeviceFound(new InkDeviceInfo(smartPad.getName(), smartPad.getAddress(), toInkDeviceType(smartPad), System.currentTimeMillis()));
            }

            // Scan errors are dropped without telling the caller, and the scanner field stays set,
            // so stop is still needed.
            @Override
            public void onScanError(SmartPadError error) {
            }
        });
        scanner.startDeviceScan();
    }

    public void stop() {
        if (scanner != null) {
            scanner.stopDeviceScan();
            // Clearing the field makes a second stop call find null and do nothing.
            scanner = null;
        }
    }

    /**
     * Each pad type without a case, whatever it is, maps to BAMBOO_SLATE.
     */
    private static InkDeviceType toInkDeviceType(SmartPadInfo smartPad) {
        switch (smartPad.getDeviceType()) {
            case MONT_BLANC:
                return InkDeviceType.MB_AUGMENTED_PAPER;
            case MONT_BLANC_COLUMBIA:
                return InkDeviceType.MB_AUGMENTED_PAPER_PLUS;
            case DISCOVERY:
                return InkDeviceType.BAMBOO_SPARK;
            case COLUMBIA_CREATIVE:
                return InkDeviceType.SKETCHPAD_PRO;
            case VIPER:
                return InkDeviceType.INTUOS_PRO;
            case BARBERA:
                return InkDeviceType.PHU_111;
            default:
                return InkDeviceType.BAMBOO_SLATE;
        }
    }

    public interface Callback {
        void onDeviceFound(InkDeviceInfo inkDeviceInfo);
    }
}
