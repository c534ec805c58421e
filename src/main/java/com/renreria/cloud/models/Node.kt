package com.renreria.cloud.models

/**
 * Node class.
 *
 * Node contains payload, tags and attributes (or metadata).
 */
class Node {
    /**
     * Native pointer passed unchanged to every native call; it stays zero until a constructor sets
     * it.
     */
    var handle: Long = 0

    /**
     * Use this method to get node payload.
     *
     * @return node payload.
     */
    val payload: Payload
        get() = Payload(nativeGetPayload(handle))

    /**
     * Use this method to get node tags.
     *
     * @return Set of ROOT node tags assigned.
     */
    fun getTags(): Set<String> {
        // A new set is made on each call and filled by native code, so changing the result does
        // not change the node.
        val tags: MutableSet<String> = HashSet()
        nativeGetTags(handle, tags)
        return tags
    }

    /**
     * Use this method to add the given tags to the existing list of tags.
     *
     * @param tags tags to be added.
     */
    fun setTags(tags: Set<String>) {
        // Only adds; tags already on the node that are missing from the given set remain.
        for (tag in tags) {
            nativeSetTag(handle, tag)
        }
    }

    var attributes: Map<String, String>
        /**
         * Use this method to get node static attributes or metadata.
         *
         * @return map of attributes assigned to node.
         */
        get() {
            val attributes: MutableMap<String, String> =
                HashMap()
            nativeGetAttributes(handle, attributes)
            return attributes
        }
        /**
         * Use this method to set list of static attributes.  This method append new attributes
         * to current list of attributes.
         *
         * @param attributes static list of attributes to be appended or set.
         */
        set(attributes) {
            // Only adds or overwrites keys; attributes missing from the given map remain.
            for ((key, value) in attributes) {
                nativeSetAttribute(handle, key, value)
            }
        }

    private external fun nativeInitialize(payloadHandle: Long): Long
    private external fun nativeInitializeWithNode(nodeHandle: Long): Long
    private external fun nativeFinalize(handle: Long)
    private external fun nativeGetPayload(handle: Long): Long
    private external fun nativeGetTags(handle: Long, tags: MutableSet<String>)
    private external fun nativeSetTag(handle: Long, tag: String)
    private external fun nativeRemoveTag(handle: Long, tag: String)
    private external fun nativeGetAttributes(handle: Long, attrs: MutableMap<String, String>)
    private external fun nativeGetAttribute(handle: Long, key: String): String?
    private external fun nativeSetAttribute(handle: Long, key: String, value: String)
    private external fun nativeRemoveAttribute(handle: Long, key: String)

    constructor(payload: Payload) {
        handle = nativeInitialize(payload.handle)
    }

    constructor(handle: Long) {
        // Adopts the given native handle as is, without creating a new native node.
        this.handle = handle
    }

    constructor(node: Node) {
        // Creates a new native node from the other node's handle, unlike the Long constructor,
        // which adopts the handle.
        handle = nativeInitializeWithNode(node.handle)
    }

    /**
     * Use this method to set an individual tag. This tag will be added to existing list of tags.
     *
     * @param tag tag to be added.
     */
    fun setTag(tag: String) {
        nativeSetTag(handle, tag)
    }

    fun removeTag(tag: String) {
        nativeRemoveTag(handle, tag)
    }

    /**
     * Use this method to set an individual attribute. This attribute will be added to existing list
     * of [.attributes].
     *
     * @param key   key of the attribute.
     * @param value value of the attribute.
     */
    fun setAttribute(key: String, value: String) {
        nativeSetAttribute(handle, key, value)
    }

    /**
     * Use this method to get attribute value for the given key.
     *
     * @param key node attribute key.
     * @return node attribute value for the given key.
     */
    fun getAttribute(key: String): String? {
        return nativeGetAttribute(handle, key)
    }

    /**
     * Use this method to remove an individual attribute.
     *
     * @param key key of the attribute.
     */
    fun removeAttribute(key: String) {
        nativeRemoveAttribute(handle, key)
    }

    /**
     * Runs on garbage collection. dispose resets handle, so after a direct dispose call this does
     * not pass the same handle to nativeFinalize again.
     */
    @Throws(Throwable::class)
    protected fun finalize() {
        dispose()
    }

    /**@hide
     * Function for disposing, this would dispose the global pointer of the node
     */
    internal fun dispose() {
        if (handle != 0L) {
            nativeFinalize(handle)
            handle = 0
        }
    }

    /**
     * Only the payload counts, so two Node objects with equal payloads are equal. TagsManager
     * relies on this to find stored nodes in a sequence.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Node) return false

        return this.payload == other.payload
    }

    override fun hashCode(): Int {
        return this.payload.hashCode()
    }

    companion object {
        init {
            // The native library is loaded before any external method on Node can run.
            System.loadLibrary("RenreriaCloud")
        }
    }
}
