/*
 * Local document store that the sync steps read from and write to. It loads documents and page
 * content, records cloud ids and versions after uploads, creates or edits documents from
 * downloaded pages, deletes documents and reports which ones are ignored.
 */
package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import kotlin.Pair

interface DocumentStorage {
    suspend fun updateInfo(documentInfo: DocumentSyncInfo): Boolean
    suspend fun addDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document): DocumentSyncInfo
    suspend fun updateDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document)

    suspend fun updateDocuments(documents: List<Pair<DocumentSyncInfo, Will2Document>>)
    suspend fun addDocuments(documents: List<Pair<DocumentSyncInfo, Will2Document>>)
    fun deleteDocumentWithCloudId(cloudId: String)
    fun deleteDocumentsWithCloudIds(cloudIds: List<String>)
    fun loadDocument(localId: String): Will2Document?

    fun isIgnored(localId: String?): Boolean

    suspend fun updateDocumentsInfo(documents: List<DocumentSyncInfo>)
    suspend fun deleteDocuments(localDocsToDelete: List<DocumentSyncInfo>)
    suspend fun deleteDocument(localId: String)

    /**
     * Members of the batched steps: onPage receives each page of the note (its WILL 2 JSON).
     */
    suspend fun getNoteContent(localId: String, pageCount: Int, onPage: (ByteArray) -> Unit)
    /**
     * cloudId may be null; version is the cloud version stored with it.
     */
    suspend fun setDocumentCloudId(localId: String, cloudId: String?, version: Int)
    /**
     * Called with the pages downloaded for a cloud document that has no local copy yet.
     */
    suspend fun createNewDocument(cloudDocument: DocumentPreview, pages: List<ByteArray>)
    suspend fun editExistingDocument(cloudDocument: DocumentPreview, pages: List<ByteArray>)
}
