/*
 * Keeps reserved nodes for tags, groups and nimbus tags in the sequence that CloudStorage stores
 * under the globals root, each one identified by its payload. Each property getter looks its node
 * up by payload. If the node is missing, the getter creates it and saves it, so reading a property
 * can write to storage. setReservedNode inserts or replaces a node in any root's sequence, and
 * subclasses use it to persist modified nodes.
 */
package com.renreria.cloud.manager

import com.renreria.cloud.core.CloudStorage
import com.renreria.cloud.models.Node
import com.renreria.cloud.models.Payload
import com.renreria.cloud.utils.Roots

open class GlobalsEntityManager(internal val storage: CloudStorage) {
    /**
     * This re-reads storage on each access and caches nothing.
     */
    protected val tagsNode: Node
        get() = getReservedNode(TAGS, Roots.GLOBALS_ROOT)

    protected val groupsNode: Node
        get() = getReservedNode(GROUPS, Roots.GLOBALS_ROOT)

    protected val nimbusTagNode: Node
        get() = getReservedNode(NIMBUS_TAGS, Roots.GLOBALS_ROOT)

    protected fun setReservedNode(node: Node, root: Payload) {
        val sequence = storage.getSequence(root)
        // A missing or empty sequence is replaced by a one-element list.
        if (sequence == null || sequence.isEmpty()) {
            storage.setSequence(root, listOf(node))
        } else {
            // indexOf uses Node equality, so a changed node replaces its stored entry only while
            // it still compares equal to it.
            val index = sequence.indexOf(node)
            // If the node is in the sequence, replace it with the modified one
            if (index == -1) {
                sequence.add(node)
            } else {
                sequence[index] = node
            }
            storage.setSequence(root, sequence)
        }
    }

    /**
     * This is a linear scan by payload. The first match wins, so a later node with the same
     * payload is never returned.
     */
    private fun getReservedNode(payload: Payload, root: Payload): Node {
        val gravityList = storage.getSequence(root)
        if (gravityList != null && !gravityList.isEmpty()) {
            gravityList.forEach { node ->
                if (node.payload == payload) {
                    return node
                }
            }
        }

        return createAndSaveNode(payload)
    }

    private fun createAndSaveNode(payload: Payload): Node {
        val node = Node(payload)
        // Only the groups and nimbus-tags nodes get type and timestamp attributes. The tags node
        // is saved bare.
        if (payload == GROUPS || payload == NIMBUS_TAGS) {
            node.setAttribute(NODE_TYPE, TYPE_ENTITY)
            node.setAttribute(LAST_MODIFIED_DATE, System.currentTimeMillis().toString())
        }
        setReservedNode(node, Roots.GLOBALS_ROOT)
        return node
    }

    companion object {
        private val TAGS = Payload.createUniqueWithContent("__tags__")
        private val NIMBUS_TAGS = Payload.createUniqueWithContent("__nimbus-tags__")
        private val GROUPS: Payload = Payload.createUniqueWithContent("__groups__")

        private const val NODE_TYPE = "nodeType"
        private const val TYPE_ENTITY = "entity"
        private const val LAST_MODIFIED_DATE = "lastModifiedDate"
    }
}
