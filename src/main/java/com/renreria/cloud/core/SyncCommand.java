/*
 * Wraps a native sync command object, held as a long handle, and reads its parent payload, its
 * edits and its optional shadow edits as Java wrappers around handles that native code returns.
 * The static encode turns a payload, edits and optional shadow edits into bytes by passing only
 * their handles to native code. The static initializer loads the native library before any native
 * method runs, and finalize passes the handle to native release when the object is collected.
 */
package com.renreria.cloud.core;

import com.renreria.cloud.diffsync.DiffSyncEdits;
import com.renreria.cloud.models.Payload;
import com.renreria.cloud.utils.Logger;

class SyncCommand {

    public long handle;

    /**
     * The handle is stored as given, with no check, and every getter and finalize pass it straight
     * to native code.
     */
    SyncCommand(long handle) {
        this.handle = handle;
    }

    static {
        System.loadLibrary("RenreriaCloud");
    }

// region Getters

    Payload getParentPayload() {

        long parentPayloadHandle = this.nativeGetParentPayload(this.handle);
        return new Payload(parentPayloadHandle);
    }

    public DiffSyncEdits getEdits() {

        long diffSyncEditsHandle = this.nativeGetEdits(this.handle);
        return new DiffSyncEdits(diffSyncEditsHandle);
    }

    DiffSyncEdits getShadowEdits() {
        long diffSyncEditsHandle = this.nativeGetShadowEdits(this.handle);
        // Zero means there are no shadow edits, so null is returned instead of a wrapper around
        // zero.
        if (diffSyncEditsHandle != 0) {
            Logger.logi(SyncCommand.class, "getShadowEdits diffSyncEditsHandle: " + diffSyncEditsHandle);
            return new DiffSyncEdits(diffSyncEditsHandle);
        }
        return null;
    }

// endregion

// region Serialization

    public static byte[] encode(Payload parentPayload,
                                DiffSyncEdits edits,
                                DiffSyncEdits shadowEdits) {

        // Zero stands for no shadow edits, the same value getShadowEdits treats as none;
        // parentPayload and edits must not be null, since their handle fields are read directly.
        long shadowEditsHandle = 0;
        if (shadowEdits != null) {
            shadowEditsHandle = shadowEdits.handle;
        }
        return nativeEncode(parentPayload.handle, edits.handle, shadowEditsHandle);
    }

// endregion

    @Override
    protected void finalize() throws Throwable {
        // The native release runs before the superclass finalizer, and the handle field is left
        // unchanged.
        this.nativeFinalize(this.handle);
        super.finalize();
    }

// region | JNI Methods |

    public static native byte[] nativeEncode(long parentPayload,
                                             long edits,
                                             long shadowEdits);

    public native long nativeGetShadowEdits(long handle);

    public native long nativeGetParentPayload(long handle);

    public native long nativeGetEdits(long handle);

    public native void nativeFinalize(long handle);

// endregion
}
