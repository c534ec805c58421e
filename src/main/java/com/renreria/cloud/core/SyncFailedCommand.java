/*
 * Wraps a native failed-sync record, held as a long handle, and exposes its parent payload, its
 * encoded bytes and a failure reason that maps a native int code onto the nested enum. The enum
 * maps codes 1 to 4 to named reasons, and an unknown code makes getReason return null. The static
 * initializer loads the native library before any native call, and finalize passes the handle to
 * native release on collection.
 */
package com.renreria.cloud.core;

import com.renreria.cloud.models.Payload;

class SyncFailedCommand {

    public long handle;

    SyncFailedCommand(long handle) {
        this.handle = handle;
    }

    static {
        System.loadLibrary("RenreriaCloud");
    }

// region Enums

    enum Reason {

        /**
         * Each constant's name string matches its identifier, and its int is the code that
         * valueOf(int) matches against.
         */
        PARENT_NOT_FOUND("PARENT_NOT_FOUND", 1),
        SHADOW_NOT_FOUND("SHADOW_NOT_FOUND", 2),
        SERVER_ERROR("SERVER_ERROR", 3),
        TIMEOUT("TIMEOUT", 4);

        private int reasonValue;

        private String reasonName;

        Reason(String reasonName, int reasonValue) {

            this.reasonName = reasonName;
            this.reasonValue = reasonValue;
        }

        public int getReasonValue() {
            return this.reasonValue;
        }

        public String getReasonName() {
            return this.reasonName;
        }

        /**
         * This is a linear scan over all four constants: 3 gives SERVER_ERROR, while 0 or 5 find
         * no match and return null. This int overload sits beside the enum's built-in
         * valueOf(String).
         */
        public static Reason valueOf(int reason) {

            Reason[] allReasons = Reason.values();

            for (Reason r : allReasons) {
                if (r.reasonValue == reason) {
                    return r;
                }
            }
            return null;
        }
    }

// endregion

// region Getters

    Payload getParentPayload() {

        long parentPayloadHandle = this.nativeGetParentPayload(this.handle);
        return new Payload(parentPayloadHandle);
    }

    public Reason getReason() {

        // Callers must handle null, because a native code outside 1 to 4 has no matching constant.
        return Reason.valueOf(this.nativeGetReason(this.handle));
    }

// endregion

// region Serialization

    public byte[] encode() {
        return this.nativeEncode(this.handle);
    }

// endregion

// region | Object Methods |

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeFinalize(this.handle);
    }

// endregion

// region | JNI Methods |

    public native long nativeGetParentPayload(long handle);

    public native int nativeGetReason(long handle);

    public native byte[] nativeEncode(long handle);

    public native void nativeFinalize(long handle);

// endregion
}
