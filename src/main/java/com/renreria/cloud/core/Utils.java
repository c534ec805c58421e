package com.renreria.cloud.core;

/**
 * This class contains helper methods for the SDK.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Checks whether the reference buffer starts with the passed buffer.
     *
     * @param reference buffer represents the compared value
     * @param buffer    buffer that should be tested
     * @return true, if the beginning of reference is the same as buffer
     */
    static boolean checkBytes(final byte[] reference, byte[] buffer) {

        // The loop is bounded by buffer.length only, so reference must be at least as long as
        // buffer or this throws ArrayIndexOutOfBoundsException. An empty buffer returns true.
        for (int i = 0; i < buffer.length; ++i) {
            if (reference[i] != buffer[i])
                return false;
        }
        return true;
    }

    static byte[] getKey(byte[] prefix, byte[] userId) {

        byte[] output = new byte[prefix.length + userId.length];

        for (int i = 0; i < output.length; i++) {
            // The prefix bytes come first, then the userId bytes. For example, a 2-byte prefix and
            // a 3-byte id give a 5-byte key.
            output[i] = i < prefix.length ? prefix[i] : userId[i - prefix.length];
        }
        return output;
    }
}
