/*
 * Each instance owns one native decoded command. The constructor tries to decode the whole byte
 * array and stores the resulting handle, the getters query or extract from it, and dispose
 * releases it. A handle of 0 means nothing was decoded. The getters pass the handle to native code
 * unchecked, so readMessage checks it before calling them.
 */
package com.renreria.cloud.core;

/**
 * Wraps a natively decoded command identified by handle. The RenreriaCloud library loads when the
 * class initialises, before any native call.
 */
class CloudCommand {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    CloudCommand(byte[] message) {
        handle = nativeTryDecode(message);
    }

    int getReadCount() {
        return nativeGetReadCount(handle);
    }

    SyncCommand getSyncCommand() {
        long syncCommand = nativeGetSyncCommand(handle);
        return new SyncCommand(syncCommand);
    }

    SyncFailedCommand getSyncFailedCommand() {
        long failedCommand = nativeGetSyncFailedCommand(handle);
        return new SyncFailedCommand(failedCommand);
    }

    SequenceUpdatedCommand getSequenceUpdatedCommand() {
        long sequenceUpdatedCommandHandle = nativeGetSequenceUpdatedCommand(handle);
        return new SequenceUpdatedCommand(sequenceUpdatedCommandHandle);
    }

    public int getType() {
        return nativeGetType(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Zeroing the handle makes a second dispose, including the one from finalize, do nothing.
     */
    void dispose() {
        if (handle != 0) {
            nativeFinalize(handle);
            handle = 0;
        }
    }

    private native long nativeDecode(byte[] message);
    private native long nativeTryDecode(byte[] message);
    private native int nativeGetReadCount(long handle);
    private native long nativeGetSyncCommand(long handle);
    private native long nativeGetSyncFailedCommand(long handle);
    private native void nativeFinalize(long handle);
    private native int nativeGetType(long handle);
    private native long nativeGetSequenceUpdatedCommand(long handle);
}
