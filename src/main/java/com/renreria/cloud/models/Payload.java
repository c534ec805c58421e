package com.renreria.cloud.models;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Representing Cloud payload object.
 */
public class Payload {

    /**
     * Enum for determining payload type.
     */
    public enum Type {
        /**
         * These values must match those returned by nativeGetType, since getType maps them back.
         */
        SEQUENCE(1),
        DATA(2);

        /**
         * Enum stored type value {@link Payload}
         */
        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Handle to c++ object
     */
    public long handle = 0;

    /**
     * -1 means "not computed yet". A real hash of -1 is simply recomputed on each call.
     */
    private int hashCode = -1;

    /**
     * Filled on first use and never cleared, not even by dispose.
     */
    private byte[] encodedData;

    private String baseEncodedStrData;

    public Payload() {
        handle = nativeEmptyInitialize();
    }

    /**
     * Wraps an existing native handle without copying. This instance passes it to nativeFinalize
     * on dispose or finalize.
     */
    public Payload(long handle) {
        this.handle = handle;
    }

    /**
     * Constructor with initialization values
     *
     * @param payload Payload object to copy values from
     */
    public Payload(Payload payload) {
        handle = nativeInitializeWithPayload(payload.handle);
    }

    /**
     * Constructor with initialization values
     *
     * @param data - data to initialize given payload with
     */
    public Payload(byte[] data) {
        handle = nativeInitializeWithData(data);
    }

    /**
     * Constructor with initialization values
     *
     * @param data - data to initialize given payload with
     * @param type - Payload type
     */
    public Payload(byte[] data, Type type) {
        handle = nativeInitialize(data, type.getValue());
    }

    /**
     * Constructor of this payload from raw bytes encoded by {@link Base64} with the NO_WRAP flag
     *
     * @param base64Data value of encoded payload
     */
    public Payload(String base64Data) {
        // NO_WRAP matches getBase64EncodedData. The decoded bytes go to the untyped constructor.
        // Malformed input makes Base64.decode throw IllegalArgumentException.
        this(Base64.decode(base64Data, Base64.NO_WRAP));
    }

    /**
     * @return Getter of the payload data.
     */
    public byte[] getContent() {
        return nativeGetContent(handle);
    }

    /**
     * @return Returns type of the Payload.
     */
    public Type getType() {
        // Any value other than 1 or 2 throws instead of returning null.
        switch (nativeGetType(handle)) {
            case 1:
                return Type.SEQUENCE;
            case 2:
                return Type.DATA;
            default:
                throw new IllegalArgumentException("Invalid payload type");
        }
    }

    /**
     * @return true if the type of this payload is not {@link Type#DATA}
     */
    public boolean isUnique() {
        return getType() != Type.DATA;
    }

    /**
     * @return - encoded payload in byte array
     */
    public byte[] getEncodedData() {
        // Checked before the cache, so this throws after dispose even if an encoding was cached.
        if (handle == 0) {
            throw new RuntimeException("handle == 0");
        }
        if (encodedData == null) {
            encodedData = nativeGetEncodedData(handle);
        }
        return encodedData;
    }

    /**
     * @param data raw bytes of sequence
     * @return payloads of sequence raw bytes
     */
    public static List<Payload> decodeSequence(byte[] data) {
        // Each returned handle is owned by its own new Payload. An empty array gives an empty
        // list.
        long[] list = nativeDecodeSequence(data);
        List<Payload> payloadList = new ArrayList<>();
        for (long handle : list) {
            payloadList.add(new Payload(handle));
        }
        return payloadList;
    }

    /**
     * Generates new Payload instance which is supposed to be unique payload.
     * The content is a random UUID.
     *
     * @return generated payload
     */
    public static Payload createUnique() {
        // 16 bytes, most significant half first, in ByteBuffer's default big-endian order.
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return new Payload(byteBuffer.array(), Payload.Type.SEQUENCE);
    }

    /**
     * Generates new Payload instance same as {@link Payload#createUnique()} but with type data set.
     *
     * @return generated payload
     */
    public static Payload createUniqueWithDataType() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return new Payload(byteBuffer.array(), Payload.Type.DATA);
    }

    /**
     * Create new Payload instance (object) that is not guaranteed to be unique
     *
     * @param content content of the payload, encoded as UTF-8
     * @return generated payload
     */
    public static Payload createUniqueWithContent(String content) {
        // Equal strings give equal content, so the result is not unique despite the name.
        return new Payload(content.getBytes(Charset.forName("UTF-8")), Type.SEQUENCE);
    }

    /**
     * Returns True if this instance is equal to another instance.
     * Comparison is done by comparing the hash codes and then the encoded data of both instances.
     *
     * @param object to compare with this instance
     * @return true if is equal, false if of different type or the encoded data is different
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Payload)) {
            return false;
        }
        Payload compared = (Payload) object;
        // hashCode() fills encodedData on both instances before the arrays are compared.
        return hashCode() == compared.hashCode()
                && Arrays.equals(encodedData, compared.encodedData);
    }

    /**
     * @return hash based on {@link Payload#getEncodedData()}
     */
    @Override
    public int hashCode() {
        if (hashCode == -1) {
            hashCode = Arrays.hashCode(getEncodedData());
        }
        return hashCode;
    }

    /**
     * @return - encoded payload in {@link String}
     */
    public String getBase64EncodedData() {
        if (baseEncodedStrData == null){
            // NO_WRAP keeps line breaks out, so the String constructor can read this back.
            baseEncodedStrData = Base64.encodeToString(getEncodedData(), Base64.NO_WRAP);
        }
        return baseEncodedStrData;
    }

    /**
     * Releases the native object when this instance is garbage collected
     *
     * @throws Throwable exception
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        dispose();
    }

    /**
     * Sets handle to 0 so getEncodedData refuses to use the freed object. getBase64EncodedData
     * still returns an earlier cached string.
     */
    public void dispose() {
        nativeFinalize(handle);
        handle = 0;
    }

    private native int nativeGetType(long handle);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param handle            - object handle value
     * @param compareWithHandle - handle of the object to compare with
     * @return Returns depending on if handles are the same or not.
     */
    private native boolean nativeIsEquals(long handle, long compareWithHandle);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param handle - object handle value
     */
    private native void nativeFinalize(long handle);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @return Returns handle to {@link Payload} object
     */
    private native long nativeEmptyInitialize();

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param data Payload data
     * @param type Payload type value
     * @return Returns handle to {@link Payload} object
     */
    private native long nativeInitialize(byte[] data, int type);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param payload payload to be copied
     * @return Returns handle to {@link Payload} object
     */
    private native long nativeInitializeWithPayload(long payload);

    /**
     * Handle = Payload (c++) address
     *
     * @param data - data to be copied
     * @return Returns handle to {@link Payload} object
     */
    private native long nativeInitializeWithData(byte[] data);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param handle - object handle value
     * @return Returns the content of the payload
     */
    private native byte[] nativeGetContent(long handle);

    /**
     * JNI function, that needs be linked with library with method name from c++ source code.
     *
     * @param handle - object handle value
     * @return Returns the encoded payload
     */
    private native byte[] nativeGetEncodedData(long handle);

    private static native long[] nativeDecodeSequence(byte[] sequence);

    static  {
        // Runs once on first use of the class, before any native call. A missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("RenreriaCloud");
    }
}
