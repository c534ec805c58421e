/*
 * Owns a native diff-and-patch engine and uses it to compute a diff between two node sequences or
 * to apply a diff to a sequence, wrapping each handle it returns in a new Java object. dispose
 * frees the engine once and zeroes the handle, so a later finalize, which calls dispose, does
 * nothing.
 */
package com.renreria.cloud.diffsync;

class DiffPatchUtil {

    public long handle;

// region Initializers

    public DiffPatchUtil() {
        this.handle = this.nativeInitialize();
    }

// endregion

// region Diffing

    public NodeSequenceDiff diff(NodeSequence first, NodeSequence second) {
        // The local handle shadows the field: the engine is this.handle, and the result handle
        // goes to the new diff wrapper.
        long handle = this.nativeDiff(this.handle, first.handle, second.handle);
        return new NodeSequenceDiff(handle);
    }
// endregion

// region Patching

    public NodeSequence patch(NodeSequence sequence, NodeSequenceDiff diff) {

        long handle = this.nativePatch(this.handle, sequence.handle, diff.handle);
        return new NodeSequence(handle);
    }

// endregion

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        this.dispose();
    }

    void dispose() {
        // Zeroing after the release makes repeated dispose calls no-ops.
        if (this.handle != 0) {
            this.nativeFinalize(this.handle);
            this.handle = 0;
        }
    }

// region | JNI Methods |

    private native long nativeInitialize();

    private native void nativeFinalize(long handle);

    private native long nativeDiff(long handle, long first, long second);

    private native long nativePatch(long diffPatchUtilHandle, long sequenceHandle, long diffHandle);

// endregion

}
