// Stand-in for the pad library's Bluetooth LE client, the app's link to the pad (a device). Instead
// of radio traffic it talks to the StandInPad with the address given to connect. Answers come on
// the main thread, sync data on the sync handler and real-time data on the real-time handler when
// those are set. A request made without a link is answered with ERROR_NO_RESPONSE_RECEIVED.
package com.renreria.smartpad.clients;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.Arrays;
import java.util.List;

/**
 * Each request is posted to the main looper and looks at the link only when it runs, so a
 * disconnect or stop takes effect behind requests already queued. Sync and real-time points are
 * replayed by play from the pad's stored triples, 5 ms apart, starting at the page's creation time
 * for sync and at the current time for streaming; a pen still down at the last triple gets its END
 * there. Only connect registers the client for pad wake-ups and stop removes it, so autoConnect
 * relinks only between the two calls.
 */
class StandInClient extends SmartPadClient {

    /** Milliseconds between two reported points. */
    private static final int POINT_INTERVAL = 5;

    final byte[] appId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String address;
    private StandInPad pad;
    private boolean hover;

    StandInClient(Context context, byte[] appId) {
        this.appId = appId;
    }

    @Override
    public void connect(String address) {
        this.address = address;
        StandInPad.want(this);
        tryLink(0);
    }

    void padAvailable(String padAddress) {
        if (autoConnect && padAddress.equals(address)) {
            tryLink(autoConnectDelay);
        }
    }

    private void tryLink(int delay) {
        main.postDelayed(() -> {
            StandInPad found = address == null ? null : StandInPad.get(address);
            if (pad == null && found != null && found.link(this)) {
                pad = found;
                if (connectionCallback != null) {
                    connectionCallback.onConnected();
                }
            }
        }, delay);
    }

    @Override
    public void disconnect() {
        main.post(() -> {
            if (pad != null) {
                pad.unlink(this, true);
                pad = null;
                if (connectionCallback != null) {
                    connectionCallback.onDisconnected();
                }
            }
        });
    }

    @Override
    public void forceDisconnect(boolean force) {
        disconnect();
    }

    @Override
    public void stop() {
        main.post(() -> {
            address = null;
            StandInPad.forget(this);
            if (pad != null) {
                pad.unlink(this, false);
                pad = null;
            }
        });
    }

    @Override
    public void authorize() {
        main.post(() -> {
            if (pad != null) {
                pad.awaitTap(this);
            }
        });
    }

    void confirmed() {
        main.post(() -> {
            if (handshakeCallback != null) {
                handshakeCallback.onUserConfirmationSuccess();
            }
        });
    }

    @Override
    public void checkAuthorization() {
        main.post(() -> {
            if (pad == null || handshakeCallback == null) {
                return;
            }
            byte[] accepted = pad.acceptedAppId();
            if (accepted == null) {
                handshakeCallback.onError(SmartPadError.ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION);
            } else if (Arrays.equals(accepted, appId)) {
                handshakeCallback.onAuthorizationSuccess();
            } else {
                handshakeCallback.onError(SmartPadError.ERROR_CENTRAL_IS_NOT_RECOGNIZED);
            }
        });
    }

    @Override
    public void switchStateToReady() {
        switchState(DeviceMode.READY);
    }

    @Override
    public void switchStateToFileTransfer() {
        switchState(DeviceMode.FILETRANSFER);
    }

    @Override
    public void switchStateToRealTime() {
        switchState(DeviceMode.REALTIME);
    }

    private void switchState(DeviceMode mode) {
        ask(true, () -> {
            pad.mode = mode;
            setDeviceInfoCallback.onModeSwitched(mode);
        });
    }

    @Override
    public void enableHover(boolean enable) {
        hover = enable;
    }

    @Override
    public void sync(boolean allFiles) {
        main.post(() -> {
            StandInPad source = pad;
            if (source != null) {
                List<StandInPad.Page> files = source.pages(allFiles);
                handler(syncCallbackHandler).post(() -> transfer(source, files));
            }
        });
    }

    private void transfer(StandInPad source, List<StandInPad.Page> files) {
        SmartPadSyncCallback callback = syncCallback;
        if (callback == null) {
            return;
        }
        callback.onSyncStarted(files.size());
        for (int i = 0; i < files.size(); i++) {
            StandInPad.Page page = files.get(i);
            long time = page.created;
            int size = 0;
            for (int[] stroke : page.strokes) {
                time = play(stroke, time, false, (x, y, pressure, phase, timestamp) -> {
                    if (phase == PathPointPhase.BEGIN) {
                        callback.onPathDescriptor(timestamp, PenType.UNKNOWN_PEN, null, false);
                    }
                    callback.onPathPoint(x, y, pressure, phase, timestamp);
                });
                size += stroke.length * 2;
            }
            if (callback.onFileTransferred(i, files.size() - i, size, page.created)) {
                source.delete(page);
                callback.onFileDeleted();
            }
        }
        callback.onSyncComplete();
    }

    void stream(int[] points) {
        handler(realTimeCallbackHandler).post(() -> {
            SmartPadRealTimeCallback callback = realTimeCallback;
            if (callback != null) {
                play(points, System.currentTimeMillis(), hover, (x, y, pressure, phase, timestamp) -> {
                    if (phase == PathPointPhase.BEGIN) {
                        callback.onPathDescriptor(timestamp, PenType.UNKNOWN_PEN, null);
                    }
                    callback.onPathPoint(x, y, pressure, phase, timestamp);
                });
            }
        });
    }

    void buttonPressed() {
        main.post(() -> {
            if (smartPadEventsCallback != null) {
                smartPadEventsCallback.onButtonPressedEventReceived();
            }
        });
    }

    @Override
    public boolean deleteAllFiles() {
        ask(true, () -> {
            pad.deleteAll();
            setDeviceInfoCallback.onAllFilesDeleted();
        });
        return pad != null;
    }

    @Override
    public void getDeviceName() {
        ask(false, () -> getDeviceInfoCallback.onDeviceNameReceived(pad.name));
    }

    @Override
    public void getBatteryStatus() {
        ask(false, () -> getDeviceInfoCallback.onBatteryStatusReceived(pad.batteryLevel, pad.charging));
    }

    @Override
    public void getNoteSize() {
        ask(false, () -> getDeviceInfoCallback.onNoteSizeReceived(pad.noteWidth, pad.noteHeight));
    }

    @Override
    public void getFirmwareVersion(FirmwareType firmwareType) {
        ask(false, () -> getDeviceInfoCallback.onFirmwareVersionReceived(firmwareType, firmwareType == FirmwareType.BLE ? pad.firmwareBle : pad.firmwareMcu));
    }

    @Override
    public void getParameter(SmartPadParameter parameter) {
        ask(false, () -> getDeviceInfoCallback.onParamValueReceived(parameter, pad.pointsRate));
    }

    @Override
    public void setDeviceName(String name) {
        ask(true, () -> {
            pad.name = name;
            setDeviceInfoCallback.onDeviceNameSet();
        });
    }

    @Override
    public void setDateTime(long dateTime) {
        ask(true, () -> {
            pad.dateTime = dateTime;
            setDeviceInfoCallback.onDateTimeSet();
        });
    }

    /**
     * Runs the pad's answer on the main thread, or reports that no answer came when not linked.
     */
    private void ask(boolean set, Runnable answer) {
        main.post(() -> {
            if (pad != null) {
                answer.run();
            } else if (set && setDeviceInfoCallback != null) {
                setDeviceInfoCallback.onError(SmartPadError.ERROR_NO_RESPONSE_RECEIVED);
            } else if (!set && getDeviceInfoCallback != null) {
                getDeviceInfoCallback.onError(SmartPadError.ERROR_NO_RESPONSE_RECEIVED);
            }
        });
    }

    private Handler handler(Handler given) {
        return given != null ? given : main;
    }

    private interface PointSink {
        void point(int x, int y, int pressure, PathPointPhase phase, long timestamp);
    }

    /**
     * Reports x, y, pressure triples as the pad does: BEGIN and MOVE while the pen touches, END at
     * the last touching point when it lifts, and HOVER for lifted points when hover is on. Returns
     * the time of the last point.
     */
    private static long play(int[] points, long time, boolean hover, PointSink sink) {
        boolean down = false;
        for (int i = 0; i + 2 < points.length; i += 3) {
            time += POINT_INTERVAL;
            if (points[i + 2] > 0) {
                sink.point(points[i], points[i + 1], points[i + 2], down ? PathPointPhase.MOVE : PathPointPhase.BEGIN, time);
                down = true;
            } else {
                if (down) {
                    sink.point(points[i - 3], points[i - 2], points[i - 1], PathPointPhase.END, time);
                }
                down = false;
                if (hover) {
                    sink.point(points[i], points[i + 1], 0, PathPointPhase.HOVER, time);
                }
            }
        }
        int last = points.length - points.length % 3 - 3;
        if (down) {
            sink.point(points[last], points[last + 1], points[last + 2], PathPointPhase.END, time);
        }
        return time;
    }
}
