package com.renreria.cloud.manager

import com.renreria.cloud.core.CloudStorage
import com.renreria.cloud.models.CloudEntity
import com.renreria.cloud.models.Node
import com.renreria.cloud.models.Tag
import com.renreria.cloud.utils.Roots
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * Keeps an in-memory list of Tag wrappers built from the node sequence stored under the entity
 * payload. Every change writes the sequence back, saves the entity, then reloads the list.
 */
class TagsManager(storage: CloudStorage) : GlobalsEntityManager(
    storage
) {
    private val tagEntity: CloudEntity = CloudEntity(nimbusTagNode)
    private var tagsReference =
        AtomicReference<MutableList<Tag>>(CopyOnWriteArrayList())
    /**
     * @return currently selected tag
     */
    /**
     * Select the given tag
     * @param tag the tag to be selected
     */
    var selectedTag: Tag? = null

    /**
     * Kotlin runs initialisers in text order, so this block must stay below tagEntity and
     * tagsReference or it would use them before they are set.
     */
    init {
        invalidateTags()
    }

    private val _tags get() = tagsReference.get()

    /**
     * @return list of all tags
     */
    val tags: List<Tag>
        get() = _tags

    /**
     * @param name the name of this tag
     * @return new tag
     */
    fun createTag(name: String): Tag {
        val tag = Tag(tagEntity)
        tag.creationDate = System.currentTimeMillis()
        tag.name = name
        return tag
    }

    /**
     * Find tag by its identifier.
     * @param identifier tag identifier.
     * @return a tag object for the given `identifier`. Might return [Null] if tag was not found.
     */
    fun findTagById(identifier: String): Tag? {
        return tags.find { tag -> tag.identifier == identifier }
    }

    /**
     * Find tag by nimbus identifier.
     * @param nimbusId nimbus identifier.
     * @return a tag object for the given [.nimbusId]. Might return [Null] if tag was not found.
     */
    fun findTagByNimbusId(nimbusId: String): Tag? {
        return tags.find { tag -> tag.nimbusId == nimbusId }
    }

    /**
     * @param index tag index in list
     * @return tag
     */
    fun getTagAt(index: Int): Tag {
        return tags[index]
    }

    /**
     * @param tag the tag to delete
     */
    fun deleteTag(tag: Tag) {
        // The cached list is changed first; deleteTagNode reloads it only when the node was found
        // in the stored sequence.
        _tags.remove(tag)
        deleteTagNode(tag.node)
    }

    /**
     * @param tag the tag to save
     */
    fun saveTag(tag: Tag) {
        val sequence = storage.getSequence(tagEntity.payload) ?: ArrayList<Node>()
        // Node equality compares payloads, so a stored tag is found even through another Node
        // object. A new tag gives -1 and is appended at the end.
        var index = sequence.indexOf(tag.node)
        if (index == -1) {
            index = sequence.size
        }
        sequence.add(index, tag.node)
        storage.setSequence(tagEntity.payload, sequence)
        saveEntity()
        invalidateTags()
    }

    private fun deleteTagNode(node: Node) {
        val sequence = storage.getSequence(tagEntity.payload) ?: ArrayList<Node>()
        if (sequence.remove(node)) {
            storage.setSequence(tagEntity.payload, sequence)
            saveEntity()
            invalidateTags()
        }
    }

    /**
     * Retries until compareAndSet succeeds, meaning no other thread swapped the list between the
     * read of _tags and the swap. Storage is read again on each try.
     */
    fun invalidateTags() {
        while (!replaceTags(loadTags()));
    }

    private fun replaceTags(newTags: List<Tag>) =
        tagsReference.compareAndSet(_tags, CopyOnWriteArrayList(newTags))

    private fun loadTags(): List<Tag> {
        val tagNodes = storage.getSequence(tagEntity.payload)
            ?: return mutableListOf()
        return tagNodes.map { Tag(tagEntity, it) }
    }

    private fun saveEntity() {
        // The modified date is bumped before the entity node is stored under GLOBALS_ROOT.
        tagEntity.updateLastModifiedDate()
        setReservedNode(tagEntity.node, Roots.GLOBALS_ROOT)
    }


}
