package com.renreria.cdl.deviceservices;

import android.graphics.Matrix;
import android.os.Handler;

import com.renreria.cdl.callbacks.LiveModeCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.exceptions.InvalidOperationException;

/**
 * Service for strokes streamed while they are drawn. enable and disable must alternate, since each
 * throws InvalidOperationException in the state it would produce. Callbacks run on the handler
 * given to setCallbackHandler, otherwise on the calling thread. The transformation matrix maps raw
 * device coordinates to the caller's coordinate system.
 */
public interface LiveModeDeviceService extends InkDeviceService {
    /**
     * Enables live mode on the device. The service notifies the caller through the given {@link LiveModeCallback}.
     *
     * @param callback   callback to be called once startup is complete, and when each stroke has been received
     * @param onComplete callback to be called when live mode is enabled.
     * @throws InvalidOperationException       if already enabled
     */
    void enable(LiveModeCallback callback, OnCompleteCallback onComplete) throws InvalidOperationException;

    /**
     * Disables live mode on the device. The service will notify the caller when done
     *
     * @param onComplete callback to be called when live mode disabled.
     * @throws InvalidOperationException       if already disabled
     */
    void disable(OnCompleteCallback onComplete) throws InvalidOperationException;

    /**
     * Sets the handler on which the callback will be called. If not set, the callback will be
     * called on the calling thread
     * @param handler the handler on which the callback will be called
     */
    void setCallbackHandler(Handler handler);

    /**
     * Set the device coordinate system transformation
     * @param matrix to convert the device's raw data to desired coordinate system.
     *               For view coordinate system use {@link android.graphics.Canvas#getMatrix()}
     */
    void setTransformationMatrix(Matrix matrix);

    /**
     * Gets the device coordinate system transformation
     * @return transformation matrix currently set
     */

    Matrix getTransformationMatrix();

    /**
     * Method indicating the enabled state
     * @return true if currently enabled
     */
    boolean isEnabled();
}
