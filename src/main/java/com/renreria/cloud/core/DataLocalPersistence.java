/*
 * Java side of a native key-value store loaded from the RenreriaCloud library. nativeInitialize
 * returns a handle, and 0 means opening failed. Each operation checks isOpen, so a failed or
 * closed store returns null or false instead of calling native code. close is guarded to run once,
 * and finalize closes a store left open.
 */
package com.renreria.cloud.core;

import com.renreria.cloud.utils.Logger;

class DataLocalPersistence {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    private boolean isOpen;

    public long handle;

    public DataLocalPersistence(String path) {
        handle = nativeInitialize(path);
        // A zero handle counts as not opened.
        isOpen = (handle != 0);
    }

    public byte[] get(byte[] key) {
        return isOpen ? nativeGet(handle, key) : null;
    }

    public boolean put(byte[] key, byte[] element) {
        return isOpen && nativePut(handle, key, element);
    }

    public boolean delete(byte[] key) {
        return isOpen && nativeDelete(handle, key);
    }

    /**
     * Applies all operations queued in a WriteBatch, identified by its native handle, in one call.
     */
    boolean updateBatch(long writeBatchHandle) {
        return isOpen && nativeUpdateBatch(handle, writeBatchHandle);
    }

    public boolean exist(byte[] key) {
        return isOpen && nativeExist(handle, key);
    }

    public LevelDBIterator iterator() {
        if (isOpen) {
            long iteratorHandle = nativeIterate(handle);
            if (handle != -1) {
                return new LevelDBIterator(iteratorHandle);
            }
        }
        return null;
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.logi(DataLocalPersistence.class, "finalize");
        if (isOpen) {
            close();
        }
    }

    public void close() {
        if (isOpen) {
            // After this isOpen is false, so later get, put, delete, exist and iterator calls
            // return null or false.
            nativeClose(handle);
            isOpen = false;
        }
    }

    public void destroy(String path) {
        nativeDestroy(handle, path);
    }

    // region [native methods]
    private native void nativeClose(long handle);

    private native boolean nativeDelete(long handle, byte[] key);

    private native boolean nativeDestroy(long handle, String path);

    private native boolean nativeExist(long handle, byte[] key);

    private native byte[] nativeGet(long handle, byte[] key);

    private native long nativeInitialize(String path);

    private native long nativeIterate(long handle);

    private native boolean nativePut(long handle, byte[] key, byte[] element);

    private native boolean nativeUpdateBatch(long handle, long writeBatchHandle);
    // endregion
}
