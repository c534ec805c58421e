package com.renreria.cloud.core;

/**
 * Wraps a native iterator over a DataLocalPersistence store, in key order. close releases it and
 * must come before the store is closed.
 */
class LevelDBIterator {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    private long handle;

    LevelDBIterator(long handle) {
        this.handle = handle;
    }

    public void seekToFirst() {
        nativeSeekToFirst(handle);
    }

    /**
     * Moves to the first key at or after the given one.
     */
    public void seek(byte[] key) {
        nativeSeek(handle, key);
    }

    public boolean isValid() {
        return nativeIsValid(handle);
    }

    public void next() {
        nativeNext(handle);
    }

    public byte[] key() {
        return nativeKey(handle);
    }

    public byte[] value() {
        return nativeValue(handle);
    }

    public void close() {
        nativeClose(handle);
        handle = 0;
    }

    private native void nativeSeekToFirst(long handle);

    private native void nativeSeek(long handle, byte[] key);

    private native boolean nativeIsValid(long handle);

    private native void nativeNext(long handle);

    private native byte[] nativeKey(long handle);

    private native byte[] nativeValue(long handle);

    private native void nativeClose(long handle);
}
