package com.renreria.cloud.models

/**
 * Document ids live as the node's tags. Name, nimbusId and modified date live as attributes.
 */
class Group : CloudNode<CloudNode<*, *>, CloudNode<*, *>> {

    var nimbusId: String? = null
        set(value) {
            // Each setter also writes its attribute, so the field and the node attribute stay
            // equal.
            field = value
            addAttribute(NIMBUS_ID_KEY, value)
        }
    var modifiedDateStr: String? = null
        set(value) {
            field = value
            addAttribute(NIMBUS_LAST_MODIFIED_DATE_STR, value)
        }
    /**
     * Use this method to get group name
     *
     * @return group name
     */
    /**
     * Use this method to set group name.
     *
     * @param name group name to be set
     */
    var name: String? = null
        set(value) {
            field = value
            addAttribute(GROUP_NAME_KEY, value)
        }

    constructor(parent: CloudNode<*, *>) : super(
        parent, "group"
    )

    constructor(parent: CloudEntity, node: Node) : this(parent as CloudNode<*, *>) {
        // Built with the entity as parent, then the existing node is attached.
        setNode(node)
    }

    /**
     * Use this method to get group identifier, the Base64 encoded payload data.
     *
     * @return group identifier.
     */
    val identifier: String get() {
        // Groups with equal payload data share the same identifier.
        return payload.getBase64EncodedData()
    }

    /**
     * Returns ALL UNFILTERED and UNCHANGED document identifiers that are stored in this group
     *
     * @return a list of all document identifiers inside this group.
     */
    val documents: List<String> get() {
        return tags.toList()
    }

    /**
     * Returns first document identifier stored in this group
     *
     * @return document identifier, or null if the group has no documents
     */
    val firstDocumentId: String? get() {
        val documentIds = documents
        return if (documentIds.isEmpty()) null else documentIds[0]
    }

    override fun fillAttributes(attributes: MutableMap<String, String>) {
        super.fillAttributes(attributes)
        // Map values are non-null by type, so after the key check the !! cannot throw.
        if (attributes.containsKey(GROUP_NAME_KEY)) name = attributes[GROUP_NAME_KEY]!!
        if (attributes.containsKey(NIMBUS_ID_KEY)) nimbusId = attributes[NIMBUS_ID_KEY]
        if (attributes.containsKey(NIMBUS_LAST_MODIFIED_DATE_STR)) modifiedDateStr =
            attributes[NIMBUS_LAST_MODIFIED_DATE_STR]
    }

    /**
     * Adds a document to the group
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

    fun addDocumentIds(documentsIds: List<String>) : Boolean {
        // True when at least one id was new. An empty list gives false.
        var didAddItems = false
        documentsIds.forEach {
            if (addDocumentId(it)) {
                didAddItems = true
            }
        }
        return didAddItems
    }

    /**
     * Removes the document from the group
     * @param documentId  remote id of the document to be removed
     * @return true if the document was removed successfully, false otherwise
     */
    fun removeDocumentId(documentId: String): Boolean {
        // For an id found present, the result is whatever removeTag reports.
        return if (containsTag(documentId)) {
            removeTag(documentId)
        } else false
    }

    fun removeDocumentIds(documentsIds: List<String>) : Boolean {
        var didRemoveItems = false
        documentsIds.forEach {
            if (removeDocumentId(it)) {
                didRemoveItems = true
            }
        }
        return didRemoveItems
    }

    fun removeAllDocuments() {
        // Removes every document id at once; name and other attributes stay.
        this.tags.clear()
    }

    companion object {
        /**
         * Key for value Name of Group
         */
        private const val GROUP_NAME_KEY = "name"

        /**
         * Key for Remote Identifier of Group
         */
        private const val NIMBUS_ID_KEY = "nimbusId"

        /**
         * Key for Last Modified Date String
         */
        private const val NIMBUS_LAST_MODIFIED_DATE_STR = "nimbusLastModifiedDateStr"
    }
}
