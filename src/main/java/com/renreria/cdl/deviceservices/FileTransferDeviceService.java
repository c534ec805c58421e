package com.renreria.cdl.deviceservices;

import android.graphics.Matrix;
import android.os.Handler;

import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.exceptions.InvalidOperationException;

/**
 * Service for strokes recorded on the device and synced later. enable and disable must alternate,
 * since each throws InvalidOperationException in the state it would produce. The enabled state is
 * reported by isEnabled. Callbacks run on the handler given to setCallbackHandler, otherwise on
 * the calling thread. The transformation matrix maps raw device coordinates before strokes reach
 * the callback.
 */
public interface FileTransferDeviceService extends InkDeviceService {
    /**
     * Enables stroke recording on the device. The service notifies the caller through the given {@link FileTransferCallback}.
     *
     * @param ignoreInitialSetup option to not sync the data of the current session within the device before starting to record the strokes.
     * @param callback           callback to be called once startup is complete and when each stroke has been received
     * @param onComplete         callback to be called once startup is complete
     * @throws InvalidOperationException       if already enabled
     */
    void enable(boolean ignoreInitialSetup, FileTransferCallback callback, OnCompleteCallback onComplete) throws InvalidOperationException;

    /**
     * Disables stroke recording on the device. The service will notify the caller when done
     *
     * @param onComplete callback to be called when stroke recording is disabled.
     *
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
