package com.renreria.cloud.models

/**
 * Document ids live as the node's tags. The setters also write name, nimbusId and modified date as
 * attributes.
 */
class Tag : CloudNode<CloudNode<*, *>, CloudNode<*, *>> {

    var nimbusId: String? = null
        set(value) {
            field = value
            addAttribute(NIMBUS_ID_KEY, value)
        }
    var modifiedDateStr: String? = null
        set(value) {
            field = value
            addAttribute(NIMBUS_LAST_MODIFIED_DATE_STR, value)
        }
    var name: String? = null
        set(newTagName) {
            field = newTagName
            // Writing the attribute here stores the new name on the node as well as in the field.
            addAttribute(TAG_NAME_KEY, newTagName)
        }

    /**
     * Tag identifier, the Base64 encoded payload data.
     *
     * @return tag identifier.
     */
    val identifier: String get() = payload.base64EncodedData

    /**
     * Returns ALL UNFILTERED and UNCHANGED document identifiers that are stored in this tag
     *
     * @return a list of all document identifiers inside this tag.
     */
    val documents: List<String>
        get() = tags.toList()

    constructor(parent: CloudNode<*, *>) : super(parent, "tag")

    /**
     * Wraps a stored node, as TagsManager does when loading. createTag uses the one-argument form,
     * with no stored node yet.
     */
    constructor(parent: CloudEntity, node: Node) : this(parent) {
        setNode(node)
    }

    /**
     * Returns first document identifier stored in this tag
     *
     * @return document identifier, or null if the tag has no documents
     */
    val firstDocumentId get() = documents.getOrNull(0)

    override fun fillAttributes(attributes: Map<String, String>) {
        super.fillAttributes(attributes)
        if (attributes.containsKey(TAG_NAME_KEY)) {
            // Map values are non-null by type, so after the key check the !! cannot throw.
            name = attributes[TAG_NAME_KEY]!!
        }
        if (attributes.containsKey(NIMBUS_ID_KEY)) {
            nimbusId = attributes[NIMBUS_ID_KEY]
        }
        if (attributes.containsKey(NIMBUS_LAST_MODIFIED_DATE_STR)) {
            modifiedDateStr = attributes[NIMBUS_LAST_MODIFIED_DATE_STR]
        }
    }

    /**
     * Adds a document to the tag
     * @param documentId  remote of the document to be added
     * @return true if the document was added successfully, false otherwise
     */
    fun addDocumentId(documentId: String): Boolean {
        // An id already present gives false and is not added again, so ids are never duplicated.
        if (!containsTag(documentId)) {
            addTag(documentId)
            return true
        }
        return false
    }

    fun addDocumentIds(documentsIds: List<String>): Boolean {
        // True when at least one id was new. An empty list gives false.
        var didAddItems = false
        documentsIds.forEach { listItem ->
            if (addDocumentId(listItem)) {
                didAddItems = true
            }
        }
        return didAddItems
    }

    /**
     * Removes the document from the tag
     * @param documentId  remote id of the document to be removed
     * @return true if the document was removed successfully, false otherwise
     */
    fun removeDocumentId(documentId: String): Boolean {
        // For an id found present, the result is whatever removeTag reports.
        return if (containsTag(documentId)) {
            removeTag(documentId)
        } else false
    }

    fun removeDocumentIds(documentsIds: List<String>): Boolean {
        var didRemoveItems = false
        documentsIds.forEach { listItem ->
            if (removeDocumentId(listItem)) {
                didRemoveItems = true
            }
        }
        return didRemoveItems
    }

    fun removeAllDocuments() {
        // Removes every document id at once; name and other attributes stay.
        tags.clear()
    }

    companion object {
        /**
         * Key for value Name of Tag
         */
        private const val TAG_NAME_KEY = "name"

        /**
         * Key for Remote Identifier of Tag
         */
        private const val NIMBUS_ID_KEY = "nimbusId"

        /**
         * Key for Last Modified Date String
         */
        private const val NIMBUS_LAST_MODIFIED_DATE_STR = "nimbusLastModifiedDateStr"
    }
}
