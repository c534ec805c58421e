package com.renreria.cloud.manager

import com.renreria.cloud.core.CloudStorage
import com.renreria.cloud.models.Node
import com.renreria.cloud.utils.Roots

/**
 * Holds Nimbus Sync Tags collection.
 *
 *
 * Use [.getTags] method to get Tags collection.
 *
 *
 * Use [.setTags] method to update Tags collection.
 */
@Deprecated("Use [TagManager] instead.")
class TagsHolder(storage: CloudStorage) :
    GlobalsEntityManager(
        storage
    ) {
    /**
     * Returns root tag names set.
     *
     * @return a set of root tag names.
     */
    /**
     * Sets new root tags names collection.
     *
     * @param tags new collection of tags to store into internal `storage`.
     */
    var tags: Set<String>
        get() = this.tagsNode.getTags()
        set(tags) {
            // The node is read, changed, then stored back under GLOBALS_ROOT. Node.setTags only
            // adds, so tags already on the node that are missing from the new set stay there.
            val tagsNode: Node = this.tagsNode
            tagsNode.setTags(tags)
            setReservedNode(tagsNode, Roots.GLOBALS_ROOT)
        }

    /**
     * Add tag to global tags list.
     *
     * @param tag name of tag.
     */
    fun addTag(tag: String) {
        val tagsNode: Node = this.tagsNode
        // The change takes effect only through the setReservedNode call that follows; setTag alone
        // changes just the fetched node.
        tagsNode.setTag(tag)
        setReservedNode(tagsNode, Roots.GLOBALS_ROOT)
    }

    /**
     * Remove tag from global tags list.
     *
     * @param tag name of tag.
     */
    fun removeTag(tag: String) {
        val tagsNode: Node = this.tagsNode
        tagsNode.removeTag(tag)
        setReservedNode(tagsNode, Roots.GLOBALS_ROOT)
    }

    /**
     * Update or rename a tag.
     *
     * @param oldTag old tag name.
     * @param newTag new tag name.
     */
    fun updateTag(oldTag: String, newTag: String) {
        val tagsNode: Node = this.tagsNode
        // Remove runs before add, so renaming a tag to its own name leaves it present; the reverse
        // order would add it and then drop it.
        tagsNode.removeTag(oldTag)
        tagsNode.setTag(newTag)
        setReservedNode(tagsNode, Roots.GLOBALS_ROOT)
    }
}
