/*
 * Mirrors, in memory, the group nodes stored under the groups entity's payload and writes changes
 * back. The list sits in an AtomicReference to a CopyOnWriteArrayList. Every save rewrites the
 * stored sequence, updates the entity's modification date, stores the entity node in the globals
 * root, and reloads the list from storage. Construction reads groupsNode, which can create the
 * reserved node, and then loads the groups. Groups from createGroup stay unsaved until saveGroup
 * is called.
 */
package com.renreria.cloud.manager

import com.renreria.cloud.core.CloudStorage
import com.renreria.cloud.models.CloudEntity
import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Node
import com.renreria.cloud.utils.Roots
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

class GroupsManager(storage: CloudStorage) : GlobalsEntityManager(storage) {
    private val groupEntity: CloudEntity = CloudEntity(groupsNode)
    /**
     * The list is swapped for a fresh copy on reload rather than mutated in place by
     * invalidateGroups.
     */
    private var groupsReference: AtomicReference<MutableList<Group>> = AtomicReference(CopyOnWriteArrayList())

    private val _groups: MutableList<Group> get() = groupsReference.get()
    val groups: List<Group> get() = _groups

    var selectedGroup: Group? = null

    var appStream: String? = null

    init {
        invalidateGroups()
    }

    fun createGroup(name: String): Group {
        return Group(groupEntity).apply {
            creationDate = System.currentTimeMillis()
            this.name = name
            // Only a non-null manager stream is copied, so otherwise the new group keeps the value
            // Group itself gives it.
            this@GroupsManager.appStream?.let {
                this.appStream = it
            }
        }
    }

    fun findGroupById(identifier: String): Group? {
        _groups.forEach { group ->
            if (group.identifier == identifier) {
                return group
            }
        }

        return null
    }

    fun findGroupByNimbusId(nimbusId: String): Group? {
        _groups.forEach { group ->
            if (group.nimbusId == nimbusId) {
                return group
            }
        }

        return null
    }

    fun getGroupAt(index: Int): Group {
        // This throws IndexOutOfBoundsException outside 0 until groups.size.
        return _groups[index]
    }

    fun deleteGroup(group: Group) {
        // The removal happens in the cached list, then saveGroups writes the whole remaining list
        // back.
        _groups.remove(group)
        saveGroups(_groups)
    }

    fun deleteGroup(index: Int) {
        _groups.removeAt(index)
        saveGroups(_groups)
    }

    fun saveGroup(group: Group) {
        // This starts from the stored sequence, or an empty list if none exists. With stored [A,
        // B], saving a B equal to the stored B gives [A, B], and saving a new C gives [A, B, C].
        val groupNodes: MutableList<Node> = storage.getSequence(groupEntity.payload) ?: ArrayList<Node>()
        val index = groupNodes.indexOf(group.node)
        // replace an already stored group, append a new one
        if (index == -1) {
            groupNodes.add(group.node)
        } else {
            groupNodes[index] = group.node
        }

        storage.setSequence(groupEntity.payload, groupNodes)
        saveEntity()
        invalidateGroups()
    }

    fun saveGroups(groups: List<Group> = _groups) {
        // The stored sequence is replaced outright by these nodes in list order.
        val groupNodes = groups.map { group -> group.node }
        storage.setSequence(groupEntity.payload, groupNodes)
        saveEntity()
        invalidateGroups()
    }

    fun invalidateGroups() {
        // Each attempt reloads from storage and retries until the compare-and-set swaps the
        // reference it just read.
        while (!replaceGroups(loadGroups())) {
            // CAS-loop
        }
    }

    private fun replaceGroups(newTags: List<Group>): Boolean {
        // A CopyOnWriteArrayList gives the find methods snapshot iterators that do not fail when
        // the list changes concurrently.
        val copyList = CopyOnWriteArrayList<Group>(newTags)
        return groupsReference.compareAndSet(_groups, copyList)
    }

    private fun loadGroups(): MutableList<Group> {
        return storage.getSequence(groupEntity.payload)?.let { payloadSequence ->
            val groups = ArrayList<Group>(payloadSequence.size)
            // Each stored element becomes a Group bound to the groups entity, in storage order.
            payloadSequence.forEach { payload ->
                groups.add(Group(groupEntity, payload))
            }
            groups
        } ?: ArrayList()
    }

    private fun saveEntity() {
        // The date is updated first so that the node stored next reflects the change.
        groupEntity.updateLastModifiedDate()
        setReservedNode(groupEntity.node, Roots.GLOBALS_ROOT)
    }
}
