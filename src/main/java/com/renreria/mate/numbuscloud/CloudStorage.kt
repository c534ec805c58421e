package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DirectorySyncInfo
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentStatus
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.MigrationRecord
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.models.TagSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.numbuscloud.result.CloudResult

/**
 * Contains the main interface for dealing with the cloud storage.
 * In general, all endpoint functions return [CloudResult], which will either
 * contain the expected value or an error.
 */
interface CloudStorage {

    /**
     * Gets the list of stored documents, as a list of [DocumentPreview] objects
     * @return [CloudResult], which will contain a list of [DocumentPreview] objects
     */
    suspend fun getDocumentsList(): CloudResult<List<DocumentPreview>>

    /**
     * Adds a new document with the given [DocumentSyncInfo], which contains the
     * document's official name and original local ID.
     *
     * @param documentInfo The new document's name and legacy (ie. WILL 2) ID
     * @return [CloudResult], with the new document created
     */
    suspend fun addDocument(
        documentInfo: DocumentSyncInfo,
        will2Document: Will2Document,
        legacyDocumentId: String? = null
    ): CloudResult<DocumentStatus>

    /**
     * Updates the given document, overwriting its name and WILL 2 json.
     *
     * @param documentInfo Document's official name and original local ID
     * @param will2Document The full WILL 2 JSON representation of the document to update to
     * @param force If set, will forcefully overwrite the previously saved document JSON
     * @return [CloudResult], which will contain the updated document
     */
    suspend fun updateDocument(
        documentInfo: DocumentSyncInfo,
        will2Document: Will2Document,
        force: Boolean = false
    ): CloudResult<DocumentStatus>

    /**
     * Removes the given document from the Cloud.
     *
     * @param documentId The ID of the document to remove
     * @return [CloudResult], with the deleted document
     */
    suspend fun deleteDocument(documentId: String): CloudResult<DocumentStatus>

    /**
     * Batched forms of the document calls: one result for the whole batch, with the entries in
     * request order.
     */
    suspend fun newDocuments(requests: List<NewDocumentRequest>): CloudResult<List<DocumentStatus>>

    suspend fun updateDocuments(requests: List<UpdateDocumentRequest>): CloudResult<List<DocumentStatus>>

    suspend fun loadNewDocuments(documentIds: List<String>): CloudResult<List<UpdateDocumentRequest>>

    suspend fun deleteDocuments(documentIds: List<String>): CloudResult<List<DocumentStatus>>


    /**
     * Retrieves the WILL 2 JSON of the given document
     *
     * @param will2JsonLink The current WILL 2 JSON's link
     * @return [CloudResult], which will contain the [Will2Document] object
     */
    suspend fun getWill2Document(
        will2JsonLink: String
    ): CloudResult<Will2Document>

    /**
     * Adds a new group with the given [directorySyncInfo]
     *
     * @param directorySyncInfo Group's name and original local ID
     * @param legacyId The legacy ID of the added group
     * @param addLegacyId True if the legacyId has to be set in the directory's metadata
     * @return [CloudResult], which will contain the added group's Metadata
     */
    suspend fun addDirectory(
        directorySyncInfo: DirectorySyncInfo,
        legacyId: String,
        addLegacyId: Boolean = false
    ): CloudResult<MetadataStatus>

    /**
     * Returns the contents of the given directory, including all documents and subgroups.
     *
     * @param full When true, will return full content of the dir. When false, will return only sub groups and ids
     * @param directoryId ID of the requested directory
     * @return [CloudResult], which will contain the [GetDirectoryStatus] object, which contains the requested
     * directory information and its contents
     */
    suspend fun getDirectory(
        directoryId: String,
        full: Boolean = false
    ): CloudResult<GetDirectoryStatus>

    /**
     * Updates the given directory.
     *
     * @param directoryId The ID of the directory to update
     * @param directorySyncInfo The new directory info to overwrite
     * @return [CloudResult], which will contain Metadata of the updated directory
     */
    suspend fun updateDirectory(
        directoryId: String,
        directorySyncInfo: DirectorySyncInfo
    ): CloudResult<MetadataStatus>

    /**
     * Removes the given directory from the Cloud
     *
     * @param directoryId The ID of the directory to remove
     * @return [CloudResult], which will contain Metadata of the deleted directory
     */
    suspend fun deleteDirectory(directoryId: String): CloudResult<MetadataStatus>

    /**
     * Adds the list of existing documents to the given existing group.
     *
     * @param directoryId ID of the group to add the documents to
     * @param documentIds List of documents to add to the group
     * @return [CloudResult], which will contain Metadata of the group
     */
    suspend fun addDocumentsToGroup(
        directoryId: String,
        documentIds: List<String>
    ): CloudResult<MetadataStatus>

    /**
     * Removes the list of existing documents from the given existing group.
     *
     * @param directoryId ID of the group to remove the documents from
     * @param documentIds List of documents to remove from the group
     * @return [CloudResult], which will contain Metadata of the group
     */
    suspend fun removeDocumentsFromGroup(
        directoryId: String,
        documentIds: List<String>
    ): CloudResult<MetadataStatus>

    /**
     * Adds a new tag with the given [tagSyncInfo].
     *
     * @param tagSyncInfo The new tag's name
     * @return [CloudResult], which will contain Metadata of the new tag
     */
    suspend fun addTag(
        tagSyncInfo: TagSyncInfo
    ): CloudResult<MetadataStatus>

    /**
     * Updates the given tag with the given [tagSyncInfo].
     *
     * @param tagId The ID of the tag to update
     * @param tagSyncInfo The new tag's data to overwrite
     * @return [CloudResult], which will contain Metadata of the updated tag
     */
    suspend fun updateTag(
        tagId: String,
        tagSyncInfo: TagSyncInfo
    ): CloudResult<MetadataStatus>

    /**
     * Returns the list of stored tags
     *
     * @return [CloudResult], which will contain the list of [TagStatus] objects
     */
    suspend fun getTags(
    ): CloudResult<List<TagStatus>>

    /**
     * Updates the name of the given tag.
     *
     * @param tagId The original tag's ID
     * @param tagName The new tag's name
     * @return [CloudResult], which will contain Metadata of the renamed tag
     */
    suspend fun updateTagName(
        tagId: String,
        tagName: String
    ): CloudResult<MetadataStatus>

    /**
     * Adds the list of existing documents to the given existing tag.
     *
     * @param tagId ID of the tag to add the documents to
     * @param documentIds List of documents to add to the tag
     * @return [CloudResult], which will contain Metadata of the tag
     */
    suspend fun addDocumentsToTag(
        tagId: String,
        documentIds: List<String>
    ): CloudResult<MetadataStatus>

    /**
     * Removes the list of existing documents from the given existing tag.
     *
     * @param tagId ID of the tag to remove the documents from
     * @param documentIds List of documents to remove from the tag
     * @return [CloudResult], which will contain Metadata of the tag
     */
    suspend fun removeDocumentsFromTag(
        tagId: String,
        documentIds: List<String>
    ): CloudResult<MetadataStatus>

    /**
     * Deletes the given tag from the Cloud storage
     *
     * @param tagId The ID of the tag to delete
     * @return [CloudResult], which will contain Metadata of the deleted tag
     */
    suspend fun deleteTag(tagId: String): CloudResult<MetadataStatus>

    /**
     * Queries the Cloud storage for the migration status on the authenticated user.
     *
     * @return [CloudResult], which will contain the list of [MigrationRecord] objects
     */
    suspend fun getMigrationRecords(): CloudResult<List<MigrationRecord>>

    /**
     * Uploads an error that occurred during the migration.
     *
     * @param errorCode The error's code
     * @param description The error's description
     * @param stackTrace Optional stack trace of the error
     * @return [CloudResult<Unit>] object
     */
    suspend fun logMigrationError(errorCode: Int, description: String, stackTrace : String? = null): CloudResult<Unit>
}
