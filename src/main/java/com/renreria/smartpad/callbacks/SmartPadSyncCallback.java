package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

/**
 * Receives the files of a sync: descriptors and points of each file, then onFileTransferred, whose
 * result tells whether the file is deleted on the pad.
 */
public interface SmartPadSyncCallback {
    void onSyncStarted(int syncFilesCount);

    void onSyncInterrupted(SmartPadError error);

    void onSyncComplete();

    void onError(SmartPadError error);

    void onPathDescriptor(long timestamp, PenType penType, byte[] penIdBytes, boolean isNewLayer);

    void onPathPoint(int xPos, int yPos, int pressure, PathPointPhase phase, long timestamp);

    boolean onFileTransferred(int fileIndex, int remainingFilesCount, int dataSize, long creationDate);

    boolean onCRCFailed();

    void onInvalidFileReceived(int fileIndex, int numberOfTotalFiles);

    void onFileDeleted();
}
