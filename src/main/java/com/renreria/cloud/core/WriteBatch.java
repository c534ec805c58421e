/*
 * Collects put and delete operations in Java and replays them into a freshly built native batch
 * each time its handle is asked for. getWriteBatchHandle frees any earlier native batch, creates a
 * new one and applies every queued operation in insertion order, so the handle reflects everything
 * queued so far. release empties the queue, frees the native batch and resets the handle to zero.
 */
package com.renreria.cloud.core;

import java.util.LinkedList;
import java.util.List;

public class WriteBatch {

    /* Is getting set by nativeInitialize, represents the underlying native pointer */
    private long handle;

    /**
     * Insertion order is kept, so a put and then a delete of the same key reach the native batch
     * in that order.
     */
    private final List<Operation> operations = new LinkedList<>();

    static {
        System.loadLibrary("RenreriaCloud");
    }

    public void put(byte[] key, byte[] value) {
        operations.add(new Operation(Operation.PUT, key, value));
    }

    public void delete(byte[] key) {
        // The value is null for deletes, and the replay never reads it for them.
        operations.add(new Operation(Operation.DELETE, key, null));
    }

    public long getWriteBatchHandle() {
        // Every call frees the previous native batch, if any, and allocates a new one.
        if (handle != 0) {
            nativeRelease(handle);
        }
        handle = nativeInitialize();
        for (Operation op : operations) {
            // Any type other than PUT is treated as DELETE, and only these two types are ever
            // queued.
            if (op.type == Operation.PUT) {
                nativePut(handle, op.key, op.value);
            } else {
                nativeDelete(handle, op.key);
            }
        }
        // The returned handle is freed by the next call to this method or by release, so it must
        // not be used after either.
        return handle;
    }

    public void release() {
        // Because the list is cleared, a later getWriteBatchHandle builds an empty batch.
        operations.clear();
        nativeRelease(handle);
        handle = 0;
    }

// region | JNI Methods |

    private native long nativeInitialize();

    private native void nativePut(long writeBatch, byte[] key, byte[] value);

    private native void nativeDelete(long writeBatch, byte[] key);

    private native void nativeRelease(long writeBatch);

// endregion

    private static class Operation {

        public static final int PUT = 0;
        public static final int DELETE = 1;

        private int type;
        private byte[] key;
        private byte[] value;

        private Operation(int type, byte[] key, byte[] value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
