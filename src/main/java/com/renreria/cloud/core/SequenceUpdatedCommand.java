/*
 * Wraps a native command handle: the parent payload is built from a native payload handle, encode
 * returns native bytes, and finalize frees the native command.
 */
package com.renreria.cloud.core;

import com.renreria.cloud.models.Payload;

class SequenceUpdatedCommand {

    static {
        System.loadLibrary("RenreriaCloud");
    }

    public long handle;

    SequenceUpdatedCommand(long handle) {
        this.handle = handle;
    }

    public Payload getParentPayload() {
        long payloadHandle = nativeGetParentPayload(handle);
        return new Payload(payloadHandle);
    }

    public byte[] encode() {
        return nativeEncode(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize(handle);
    }

    private native byte[] nativeEncode(long handle);

    private native void nativeFinalize(long handle);

    private native long nativeGetParentPayload(long handle);
}
