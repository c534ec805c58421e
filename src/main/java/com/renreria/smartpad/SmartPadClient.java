package com.renreria.smartpad;

import android.os.Handler;

import com.renreria.smartpad.callbacks.ConnectionCallback;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadParameter;

/**
 * Link to one smart pad. The callbacks and handlers set here receive the pad's answers; a null
 * handler means the client's own thread. With autoConnect the client keeps reconnecting, after
 * autoConnectDelay milliseconds, to the pad given to connect until stop is called.
 */
public abstract class SmartPadClient {

    protected ConnectionCallback connectionCallback;
    protected HandshakeCallback handshakeCallback;
    protected GetSmartPadInfoCallback getDeviceInfoCallback;
    protected SetSmartPadInfoCallback setDeviceInfoCallback;
    protected SmartPadEventsCallback smartPadEventsCallback;
    protected SmartPadSyncCallback syncCallback;
    protected SmartPadRealTimeCallback realTimeCallback;
    protected Handler syncCallbackHandler;
    protected Handler realTimeCallbackHandler;
    protected boolean autoConnect;
    protected int autoConnectDelay;

    public void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    public void setHandshakeCallback(HandshakeCallback callback) {
        handshakeCallback = callback;
    }

    public void setGetDeviceInfoCallback(GetSmartPadInfoCallback callback) {
        getDeviceInfoCallback = callback;
    }

    public void setSetDeviceInfoCallback(SetSmartPadInfoCallback callback) {
        setDeviceInfoCallback = callback;
    }

    public void setSmartPadEventsCallback(SmartPadEventsCallback callback) {
        smartPadEventsCallback = callback;
    }

    public void setSyncCallback(SmartPadSyncCallback callback) {
        syncCallback = callback;
    }

    public void setSyncCallback(SmartPadSyncCallback callback, Handler handler) {
        syncCallback = callback;
        syncCallbackHandler = handler;
    }

    public void setRealTimeCallback(SmartPadRealTimeCallback callback) {
        realTimeCallback = callback;
    }

    public void setRealTimeCallback(SmartPadRealTimeCallback callback, Handler handler) {
        realTimeCallback = callback;
        realTimeCallbackHandler = handler;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setAutoConnectDelay(int autoConnectDelay) {
        this.autoConnectDelay = autoConnectDelay;
    }

    public abstract void connect(String address);

    public abstract void disconnect();

    /**
     * Drops the link even while the pad is busy.
     */
    public abstract void forceDisconnect(boolean force);

    /**
     * Drops the link without callbacks and stops reconnecting.
     */
    public abstract void stop();

    /**
     * Asks the pad to accept this application; the pad waits for the user's tap.
     */
    public abstract void authorize();

    /**
     * Asks whether the pad already accepts this application.
     */
    public abstract void checkAuthorization();

    public abstract void switchStateToReady();

    public abstract void switchStateToFileTransfer();

    public abstract void switchStateToRealTime();

    public abstract void enableHover(boolean enable);

    /**
     * Transfers the files stored on the pad: every file, or only the first one when allFiles is false.
     */
    public abstract void sync(boolean allFiles);

    /**
     * Returns whether the request was sent; the result arrives through the set info callback.
     */
    public abstract boolean deleteAllFiles();

    public abstract void getDeviceName();

    public abstract void getBatteryStatus();

    public abstract void getNoteSize();

    public abstract void getFirmwareVersion(FirmwareType firmwareType);

    public abstract void getParameter(SmartPadParameter parameter);

    public abstract void setDeviceName(String name);

    public abstract void setDateTime(long dateTime);
}
