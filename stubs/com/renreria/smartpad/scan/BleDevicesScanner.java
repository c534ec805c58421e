// Stand-in for the pad library's Bluetooth LE scanner (radio scanning for a device). Instead of
// radio advertisements it reports the switched-on, unlinked StandInPads, each with the
// advertisement such a pad sends: its name, and the manufacturer data of its type (the
// user-confirmation pattern until the pad has accepted an application). Pads are reported every
// second on the main thread until the scan period ends or stopScan is called.
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.clients.StandInPad;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The scan period is read when startScan runs, so set it first: at the default 0, one round of
 * reports runs before the scan finishes. stopScan clears every pending post on the handler, so it
 * ends the reports without calling onScanFinished.
 */
public class BleDevicesScanner {

    private static final int ADVERTISING_INTERVAL = 1000;

    private final BleDeviceScannerCallback callback;
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int scanPeriod;
    private boolean scanning;

    public BleDevicesScanner(BleDeviceScannerCallback callback, BluetoothAdapter bluetoothAdapter, ContentResolver contentResolver) {
        this.callback = callback;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanPeriod(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public void startScan() {
        scanning = true;
        callback.onScanStarted();
        handler.post(advertise);
        handler.postDelayed(() -> {
            stopScan();
            callback.onScanFinished();
        }, scanPeriod);
    }

    public void stopScan() {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (StandInPad pad : StandInPad.advertising()) {
                // Every report carries a fixed signal strength of -60, where a radio scan gives
                // the strength it measured.
                callback.onDeviceFound(bluetoothAdapter.getRemoteDevice(pad.address), -60, advertisement(pad));
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private static byte[] advertisement(StandInPad pad) {
        byte[] name = pad.name.getBytes(StandardCharsets.UTF_8);
        byte[] data = manufacturerData(pad);
        return ByteBuffer.allocate(4 + name.length + data.length)
                .put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                .put((byte) (data.length + 1)).put((byte) 0xFF).put(data).array();
    }

    private static byte[] manufacturerData(StandInPad pad) {
        boolean ready = pad.isPaired();
        switch (pad.type) {
            case DISCOVERY:
                return ready ? SmartPadScanner.DISCOVERY_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.DISCOVERY_USER_CONFIRMATION_ADV_DATA;
            case MONT_BLANC:
                return ready ? SmartPadScanner.MONT_BLANK_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.MONT_BLANK_USER_CONFIRMATION_ADV_DATA;
            case MONT_BLANC_COLUMBIA:
                return ready ? SmartPadScanner.MONT_BLANC_COLUMBIA_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.MONT_BLANC_COLUMBIA_USER_CONFIRMATION_ADV_DATA;
            case COLUMBIA_CREATIVE:
                return ready ? SmartPadScanner.COLUMBIA_CREATIVE_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.COLUMBIA_CREATIVE_USER_CONFIRMATION_ADV_DATA;
            case VIPER:
                return ready ? SmartPadScanner.VIPER_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.VIPER_USER_CONFIRMATION_ADV_DATA;
            case BARBERA:
                return ready ? SmartPadScanner.BARBERA_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.BARBERA_USER_CONFIRMATION_ADV_DATA;
            default:
                return ready ? SmartPadScanner.COLUMBIA_CONSUMER_DATA_SESSION_READY_ADV_DATA : SmartPadScanner.COLUMBIA_CONSUMER_USER_CONFIRMATION_ADV_DATA;
        }
    }
}
