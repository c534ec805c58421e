package com.renreria.cdl.callbacks;

import com.renreria.cdlcore.InkDocument;

/**
 * Receives the documents synced from the device. onFileTransferred returns whether the file may be
 * deleted on the device.
 */
public interface FileTransferCallback {
    void onFileTransferStarted(int filesCount);

    void onFileTransferComplete();

    boolean onFileTransferred(InkDocument inkDocument, int fileIndex, int remainingFilesCount);

    void onFileTransferFailed();
}
