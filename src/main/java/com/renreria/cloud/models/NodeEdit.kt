package com.renreria.cloud.models

/**
 * Represents a single node edit.
 *
 * Presents three types of edits: METADATA_UPDATE, ADD or DELETE.
 *
 * Every edit contains data (type of edit, node's payload, node's attributes, etc), metadata (node's
 * indexes at moment of edit creation) and node's 'global' (non-sequence) payload.
 */
class NodeEdit {
    /**
     * @hide
     * Returns internal handle of **NodeEdit** entity.
     *
     * @return internal identification handle of the **NodeEdit**.
     */
    var handle: Long = 0

    private external fun nativeInitialize(): Long
    private external fun nativeFinalize(handle: Long)
    private external fun nativeGetPayload(handle: Long): Long
    private external fun nativeGetPayloadForSync(handle: Long): Long
    private external fun nativeGetBeforeIndex(handle: Long): Long
    private external fun nativeGetAfterIndex(handle: Long): Long
    private external fun nativeGetType(handle: Long): Int

    /**
     * @hide
     * Type of node edit.
     */
    enum class Type(val value: Int) {
        /**
         * Values match the native type codes: 1 for add, -1 for delete, 0 for a metadata update.
         */
        ADD(1),
        DELETE(-1),
        METADATA_UPDATE(0);

        companion object {
            /**
             * An unknown native code gives null rather than throwing, unlike the built-in
             * valueOf(String).
             */
            fun valueOf(nativeType: Int): Type? {
                for (t in Type.values()) {
                    if (t.value == nativeType) {
                        return t
                    }
                }
                return null
            }
        }
    }

    /**
     * @hide
     * Creates a **NodeEdit** wrapping the given internal identification handle.
     *
     * @param handle internal identification handle of the **NodeEdit**.
     */
    constructor(handle: Long) {
        // Adopts an existing native handle as is.
        this.handle = handle
    }

    constructor() {
        // Creates a new native edit.
        handle = nativeInitialize()
    }

    /**
     * @hide
     * Returns underlying (not "per node") metadata for the node being edited.
     *
     * @return **Payload** of the node being edited.
     */
    fun getPayload(): Payload {
        return Payload(nativeGetPayload(handle))
    }
    /**
     * @hide
     * Returns "per node" metadata for the node depending on node edit type.
     *
     * @return **Payload** of the node being edited.
     */
    /**
     * @hide
     * @return **Payload** for synchronization
     */
    val payloadForSync: Payload?
        get() {
            val result = nativeGetPayloadForSync(handle)
            // Native code returns -1 when there is no payload for sync; that becomes null here.
            return if (result != -1L) Payload(result) else null
        }

    /**
     * @hide
     * Gets the previous node index
     *
     * @return node index.
     */
    val beforeIndex: Long
        get() = nativeGetBeforeIndex(handle)

    /**
     * @hide
     * Gets the current node index
     *
     * @return node index.
     */
    val afterIndex: Long
        get() = nativeGetAfterIndex(handle)

    /**
     * @hide
     * Gets the type of the node edit.
     *
     * @return node edit type.
     */
    val type: Type?
        get() = Type.valueOf(nativeGetType(handle))

    @Throws(Throwable::class)
    protected fun finalize() {
        dispose()
    }

    /**@hide
     * Function for disposing, this would dispose the global pointer of the nodeedit
     */
    internal fun dispose() {
        if (handle != 0L) {
            nativeFinalize(handle)
            handle = 0
        }
    }

    companion object {
        init {
            // The native library is loaded before any external method on NodeEdit can run.
            System.loadLibrary("RenreriaCloud")
        }
    }
}
