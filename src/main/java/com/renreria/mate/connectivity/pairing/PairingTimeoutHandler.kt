/*
 * Schedules delayed pairing timeouts on an Android Handler and delivers each one to a
 * TimeoutCallback when it fires. Each timeout is a message with its own what code. The schedule
 * methods post it after a fixed delay, the matching cancel methods remove pending messages with
 * that code, and cancel() clears everything pending. handleMessage maps the code back to the
 * callback method. The callback is held weakly, so a timeout that fires after the callback object
 * has been collected is dropped.
 */
package com.renreria.mate.connectivity.pairing

import android.os.Handler
import android.os.Message
import com.renreria.cdl.InkDeviceInfo
import java.lang.ref.WeakReference

/**
 * Message codes must stay distinct, because removeMessages and handleMessage both select by them
 * alone.
 */
private const val SCANNING_TIMEOUT = 100
private const val SINGLE_DEVICE_TIMEOUT = 101
private const val DEVICE_CONNECTION_TIMEOUT = 102
private const val SELECT_DEVICE_TIMEOUT = 103

// automatically cancel scanning after this time - 1 minute
private const val SCANNING_TIMEOUT_MILLIS = 60000L

// timeout for displaying device(s)
private const val SINGLE_ITEM_TIMEOUT_MILLIS = 5000L

// automatically abort device connection
private const val DEVICE_CONNECTION_TIMEOUT_MILLIS = 30000L

// user had 30 seconds to select one of detected devices
private const val SELECT_DEVICE_TIMEOUT_MILLIS = 30000L

/**
 * The no-argument Handler constructor binds to the looper of the constructing thread, so timeouts
 * are delivered on that thread.
 */
class PairingTimeoutHandler(callback: TimeoutCallback) : Handler() {

    private val callback = WeakReference(callback)

    interface TimeoutCallback {
        fun onScanTimeOut()
        fun onSingleDeviceTimeOut(device: InkDeviceInfo)
        fun onDeviceConnectionTimeOut()
        fun onSelectDeviceTimeout()
    }

    /**
     * Calling this again queues a second message rather than restarting the first; the same holds
     * for every schedule method.
     */
    fun scheduleScannerTimeout() {
        sendEmptyMessageDelayed(SCANNING_TIMEOUT, SCANNING_TIMEOUT_MILLIS)
    }

    fun cancelScannerTimeout() {
        removeMessages(SCANNING_TIMEOUT)
    }

    /**
     * The device travels in msg.obj so handleMessage can hand it back. cancelSingleDeviceTimeout
     * removes every pending one of these, whatever its device.
     */
    fun scheduleSingleDeviceTimeout(device: InkDeviceInfo) {
        val msg = Message().apply {
            what = SINGLE_DEVICE_TIMEOUT
            obj = device
        }

        sendMessageDelayed(msg, SINGLE_ITEM_TIMEOUT_MILLIS)
    }

    fun cancelSingleDeviceTimeout() {
        removeMessages(SINGLE_DEVICE_TIMEOUT)
    }

    fun scheduleDeviceConnectionTimeout() {
        sendEmptyMessageDelayed(DEVICE_CONNECTION_TIMEOUT, DEVICE_CONNECTION_TIMEOUT_MILLIS)
    }

    fun cancelDeviceConnectionTimeout() {
        removeMessages(DEVICE_CONNECTION_TIMEOUT)
    }

    fun scheduleSelectDeviceTimeout() {
        sendEmptyMessageDelayed(SELECT_DEVICE_TIMEOUT, SELECT_DEVICE_TIMEOUT_MILLIS)
    }

    fun cancelSelectDeviceTimeout() {
        removeMessages(SELECT_DEVICE_TIMEOUT)
    }

    fun cancel() {
        removeCallbacksAndMessages(null)
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            SCANNING_TIMEOUT -> callback.get()?.onScanTimeOut()

            // The cast relies on obj having been set by scheduleSingleDeviceTimeout.
            SINGLE_DEVICE_TIMEOUT -> callback.get()?.onSingleDeviceTimeOut(msg.obj as InkDeviceInfo)

            DEVICE_CONNECTION_TIMEOUT -> callback.get()?.onDeviceConnectionTimeOut()

            SELECT_DEVICE_TIMEOUT -> callback.get()?.onSelectDeviceTimeout()
        }
    }
}
