/*
 * Wraps a native set of sync edits, held as a handle, that is created empty, taken from a
 * document's pending edits, adopted from an existing handle or decoded from bytes. It reports the
 * edit count and the document remote version stored with the edits, and encodes them back to
 * bytes. dispose frees the native object once and zeroes the handle, and finalize calls it.
 */
package com.renreria.cloud.diffsync;

public class DiffSyncEdits {

    public long handle;

    static {
        System.loadLibrary("RenreriaCloud");
    }

// region Init

    public DiffSyncEdits() {
        this.handle = this.nativeInitialize();
    }

    public DiffSyncEdits(DiffSyncDoc doc) {

        // Only the document's handle is read, and from then on this object holds its own edits
        // handle.
        this.handle = this.nativeGetPendingEdits(doc.handle);
    }

    public DiffSyncEdits(long diffSyncEditsHandle) {

        // The handle is adopted as is, and this object then frees it on dispose or finalize.
        this.handle = diffSyncEditsHandle;
    }

    public DiffSyncEdits(byte[] encoded) {
        this.handle = this.nativeInitializeWithData(encoded);
    }

// endregion

// region Getters

    public long getCount() {

        return this.nativeGetCount(this.handle);
    }

    public long getDocRemoteVersion() {

        return this.nativeGetDocRemoteVersion(this.handle);
    }

// endregion

// region Serialization

    public byte[] encode() {

        return this.nativeEncode(this.handle);
    }

// endregion

// region Deallocation

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    void dispose() {
        // Zeroing after the release makes a second dispose or a later finalize do nothing.
        if (this.handle != 0) {
            this.nativeFinalize(this.handle);
            this.handle = 0;
        }
    }

// endregion

// region | JNI Methods |

    private native long nativeInitialize();

    private native long nativeInitializeWithData(byte[] encoded);

    private native long nativeGetPendingEdits(long doc);

    private native long nativeGetCount(long edits);

    private native long nativeGetDocRemoteVersion(long handle);

    private native byte[] nativeEncode(long handle);

    private native void nativeFinalize(long handle);

// endregion
}
