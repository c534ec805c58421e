/*
 * Connects the sync layer's DocumentStorage interface to the local note store behind CloudManager.
 * It converts between Will2Document (title, Base64 ink per layer, bounding-box and transformation
 * strings) and Note, and turns CloudManager's callback calls into suspending calls with
 * suspendCoroutine. An in-memory IndexedNotes cache follows every add, update and delete.
 * loadNotes or loadNotesMap must run first: it fills that cache and sets the flag that most public
 * methods check. After each write, layers are set to null, so cached notes hold no ink and
 * loadDocument fetches the full document again. MODIFIED and DELETED sync records in
 * SyncStatusRegister are cleared, or set again, as cloud ids and versions arrive.
 */
package com.renreria.mate.cloud.sync

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.renreria.cloud.manager.CloudManager
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.DocumentStorage
import com.renreria.mate.numbuscloud.SyncRecord
import com.renreria.mate.numbuscloud.SyncStatusRegister
import com.renreria.mate.numbuscloud.models.DocumentPreview
import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.toPage
import com.renreria.mate.numbuscloud.toWill2Document
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.persistence.IndexedNotes
import com.renreria.mate.persistence.StorageException
import com.renreria.mate.persistence.asCloudTransactionListener
import com.renreria.mate.persistence.getSyncRecord
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.WLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import android.util.Base64
import com.renreria.cloud.models.Node
import com.renreria.cloud.models.Payload
import com.renreria.ink.serialization.InkEncoder
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Page
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.model.StrokeSerializer
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.StrokeUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The constructor context is used only to take its application context; every cloud write and read
 * goes through cloudManager, and sync state goes through syncStatusRegister.
 */
class NimbusDocumentStorage(
        context: Context,
        private val cloudManager: CloudManager,
        private val syncStatusRegister: SyncStatusRegister
) : DocumentStorage {

    private val log = WLog(this, true, false)

    /**
     * Kept for thumbnail invalidation and for DatabaseManager on the main thread, both of which
     * can run after the caller's context is gone.
     */
    private val appContext = context.applicationContext
    /**
     * Notes keyed by local id, without ink; set by loadNotes and changed only by the private add,
     * update and delete helpers below.
     */
    private val indexedNotes = IndexedNotes()

    /**
     * Volatile so that the true written by loadNotes on one thread is seen by calls arriving on
     * other threads.
     */
    @Volatile
    private var initialized = false

    /**
     * require throws IllegalArgumentException, so every public method that calls this fails fast
     * until loadNotes has completed once.
     */
    private fun checkIfInitialized() = require(initialized) { "Cache not initialized! Call loadNotes() or loadNotesMap() before use!" }

    private val inkDispatcher = Dispatchers.Default

    /**
     * The cached note carries no layers, so the full document is loaded again; a null result from
     * the cast gives null instead of a document.
     */
    override fun loadDocument(localId: String): Will2Document? {
        checkIfInitialized()
        return (cloudManager.loadFullDocument(indexedNotes[localId]) as Note?)?.run { toWill2Doc() }
    }

    /**
     * Ink decoding runs on the default dispatcher, and the note is then stored by addNote; the
     * returned info has timestamp 0, so isModified is false.
     */
    override suspend fun addDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document): DocumentSyncInfo {
        checkIfInitialized()
        val note = withContext(inkDispatcher) {
            will2Document.toNote(documentInfo)
        }
        return addNote(note).toDocInfo()
    }

    /**
     * An empty list makes no CloudManager call at all.
     */
    override suspend fun addDocuments(documents: List<Pair<DocumentSyncInfo, Will2Document>>) {
        checkIfInitialized()
        if (documents.isNotEmpty()) {
            val notes = withContext(inkDispatcher) {
                documents.map { it.second.toNote(it.first) }
            }
            addNotes(notes)
        }
    }

    /**
     * Only a note already in the cache is updated; an unknown local id is logged and ignored. The
     * five fields below are copied onto the cached object, so fields such as title, language and
     * dates keep their existing values.
     */
    override suspend fun updateDocument(documentInfo: DocumentSyncInfo, will2Document: Will2Document) {
        checkIfInitialized()
        val existingNote: Note = indexedNotes[documentInfo.localId] ?: run {
            log.e("COULD NOT FIND NOTE WITH ID ${documentInfo.localId}")
            return
        }
        val updNote = withContext(inkDispatcher) {
            will2Document.toNote(documentInfo)
        }
        existingNote.nimbusId = updNote.nimbusId
        existingNote.nimbusVersion = updNote.nimbusVersion
        existingNote.layers = updNote.layers
        existingNote.orientation = updNote.orientation
        existingNote.templateId = updNote.templateId
        updateNoteContent(existingNote)

        // invalidate possible thumbnails for this note
        RasterCacheUtils.invalidateThumbs(appContext, existingNote.identifier)
    }

    /**
     * Entries whose local id is not cached are dropped by mapNotNull. The cached objects are
     * changed in place inside the default-dispatcher block, before the single save below.
     */
    override suspend fun updateDocuments(documents: List<Pair<DocumentSyncInfo, Will2Document>>) {
        checkIfInitialized()
        if (documents.isNotEmpty()) {
            val notes = withContext(inkDispatcher) {
                documents.mapNotNull {
                    indexedNotes[it.first.localId]?.apply {
                        it.second.toNote(it.first).let { updNote ->
                            nimbusId = updNote.nimbusId
                            nimbusVersion = updNote.nimbusVersion
                            layers = updNote.layers
                            orientation = updNote.orientation
                            templateId = updNote.templateId
                        }
                    }
                }
            }
            // One save call covers all found notes; an empty result after filtering still reaches
            // this call.
            updateNoteContent(notes)

            // invalidate possible thumbnails for these notes
            notes.forEach {
                RasterCacheUtils.invalidateThumbs(appContext, it.identifier)
            }
        }
    }

    /**
     * Only the DELETED sync record for this cloud id is removed; no local note is touched here.
     */
    override fun deleteDocumentWithCloudId(cloudId: String) {
        syncStatusRegister.removeSyncRecordWithCloudId(cloudId, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
    }

    override fun deleteDocumentsWithCloudIds(cloudIds: List<String>) {
        syncStatusRegister.removeSyncRecordsWithCloudIds(cloudIds, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
    }

    /**
     * Matching is done against a fresh library load rather than the cache, with a linear search
     * per entry. Only notes found there get the new cloud id and version and are saved; entries
     * with no local match are skipped.
     */
    override suspend fun updateDocumentsInfo(documents: List<DocumentSyncInfo>) {
        checkIfInitialized()
        if (documents.isNotEmpty()) {
            val notes = loadNotesInternal()
            val docsToUpdate = documents.mapNotNull { info ->
                notes.firstOrNull { it.identifier == info.localId }?.apply {
                    nimbusId = info.cloudId
                    nimbusVersion = info.version
                }
            }
            updateNoteInfo(docsToUpdate)
            // The library's rows keep their own objects until it reloads: they get the links too,
            // on the main thread, where the rows change.
            Handler(Looper.getMainLooper()).post {
                // When the collection is null nothing is changed; the lookup goes through the
                // note's library index, and a missing row gives null and is skipped.
                DatabaseManager.getInstance(appContext).notesCollection?.run {
                    documents.forEach { info -> info.localId?.let { getNoteByLibraryIndex(findNoteIndexById(it))?.note }?.apply { nimbusId = info.cloudId; nimbusVersion = info.version } }
                }
            }
            // first cannot fail here, because each note in docsToUpdate was picked by matching one
            // of these entries' local ids.
            docsToUpdate.forEach { note ->
                documents.first { it.localId == note.identifier }.let { info ->
                    val syncRecord = syncStatusRegister.getSyncRecord(note.identifier, SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
                    syncStatusRegister.removeSyncRecord(note.identifier, SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
                    // The record is re-added only when the local change is newer than the synced
                    // one: record timestamp 2000 and info timestamp 1500 re-mark it, while 1500
                    // against 2000, or an info timestamp of 0, leave it cleared.
                    if (syncRecord != null && syncRecord.timestamp > info.timestamp && info.timestamp != 0L) {
                        // the note changed after the synced version, so it has to be marked as modified again
                        log.d("updateDocumentsInfo for $info  syncRecord: $syncRecord changed, mark again")
                        syncStatusRegister.addSyncRecord(note.getSyncRecord(), SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
                    }
                }
            }
        }
    }

    /**
     * Returns false without any write when the local id is not cached. Otherwise it saves the new
     * cloud id and version and applies the same MODIFIED re-mark rule as updateDocumentsInfo.
     */
    override suspend fun updateInfo(documentInfo: DocumentSyncInfo): Boolean {
        checkIfInitialized()
        val note: Note = indexedNotes[documentInfo.localId] ?: return false
        note.nimbusId = documentInfo.cloudId
        note.nimbusVersion = documentInfo.version
        updateNoteInfo(note)

        val syncRecord = syncStatusRegister.getSyncRecord(note.identifier, SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
        syncStatusRegister.removeSyncRecord(note.identifier, SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
        if (syncRecord != null && syncRecord.timestamp > documentInfo.timestamp && documentInfo.timestamp != 0L) {
            // the note changed after the synced version, so it has to be marked as modified again
            log.d("updateInfo for $documentInfo  syncRecord: $syncRecord changed, mark again")
            syncStatusRegister.addSyncRecord(note.getSyncRecord(), SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
        }
        return true
    }

    /**
     * Unlike deleteDocuments, this removes no sync record, and an uncached id does nothing.
     */
    override suspend fun deleteDocument(localId: String) {
        checkIfInitialized()
        val note = indexedNotes[localId]?.let { listOf(it) }
        if (note != null) {
            deleteNotes(note)
        }
    }

    /**
     * DELETED records are removed for every given local id, including ids that are not cached,
     * whatever deleteNotes returns.
     */
    override suspend fun deleteDocuments(localDocsToDelete: List<DocumentSyncInfo>) {
        checkIfInitialized()
        val notes = localDocsToDelete.mapNotNull { indexedNotes[it.localId] }
        if (notes.isNotEmpty()) {
            deleteNotes(notes)
        }
        syncStatusRegister.removeSyncRecords(localDocsToDelete.mapNotNull { it.localId }, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
    }

    /**
     * Two steps: first the ink-free copy is added and its result discarded, then the full note is
     * saved. The first saved note is cached with its layers dropped. first() throws if the save
     * returns an empty list.
     */
    private suspend fun addNote(note: Note): Note {
        checkIfInitialized()
        suspendCoroutine<Note> { cont ->
            cloudManager.add(note.copyWithoutInk(), asCloudTransactionListener(cont))
        }
        return suspendCoroutine<List<Note>> { cont ->
            cloudManager.save(note, asCloudTransactionListener(cont))
        }.first().apply { layers = null }.also {
            indexedNotes.add(it)
        }
    }

    /**
     * Batch form of addNote: insertAll with ink-free copies, then save with ink, caching the saved
     * notes without layers.
     */
    private suspend fun addNotes(list: List<Note>) {
        checkIfInitialized()
        suspendCoroutine<List<Note>> { cont ->
            cloudManager.insertAll(list.map { it.copyWithoutInk() }, asCloudTransactionListener(cont))
        }
        indexedNotes.add(suspendCoroutine<List<Note>> { cont ->
            cloudManager.save(list, asCloudTransactionListener(cont))
        }.map { it.apply { layers = null } })
    }

    /**
     * Writes content through saveDocumentAt, then clears the layers and refreshes the cache entry
     * for this same object.
     */
    private suspend fun updateNoteContent(note: Note) {
        suspendCoroutine<Note> { cont ->
            cloudManager.saveDocumentAt(note, false, asCloudTransactionListener(cont))
        }
        note.apply {
            layers = null
        }.also {
            indexedNotes.update(it)
        }
    }

    /**
     * List form: one save for all notes, then each is cached without layers.
     */
    private suspend fun updateNoteContent(list: List<Note>) {
        suspendCoroutine<List<Note>> { cont ->
            cloudManager.save(list, asCloudTransactionListener(cont))
        }
        indexedNotes.update(list.map { it.apply { layers = null } })
    }

    /**
     * Used after cloud id or version changes; it saves with save rather than saveDocumentAt and
     * then caches the note without layers.
     */
    private suspend fun updateNoteInfo(note: Note) {
        suspendCoroutine<List<Note>> { cont ->
            cloudManager.save(note, asCloudTransactionListener(cont))
        }
        note.apply { layers = null }.also {
            indexedNotes.update(it)
        }
    }

    private suspend fun updateNoteInfo(list: List<Note>) {
        suspendCoroutine<List<Note>> { cont ->
            cloudManager.save(list, asCloudTransactionListener(cont))
        }
        indexedNotes.update(list.map { it.apply { layers = null } })
    }

    /**
     * An empty list returns true with no call. A failed delete is turned into StorageException and
     * returns false, leaving groups, tags and cache untouched. Groups, tags and cache are changed
     * only after success.
     */
    private suspend fun deleteNotes(notesToBeDeleted: List<Note>): Boolean {
        log.d("deleteNotes() notes for deletion: ${notesToBeDeleted.joinToString { it.identifier }}")
        if (notesToBeDeleted.isEmpty()) {
            return true
        }
        return try {
            suspendCoroutine<List<Note>> { cont ->
                cloudManager.delete(notesToBeDeleted, object : CloudTransactionListener<List<Note>> {
                    override fun onTransactionCompleted(obj: List<Note>, success: Boolean) {
                        if (success) {
                            cont.resume(obj)
                        } else {
                            cont.resumeWithException(StorageException())
                        }
                    }
                })
            }
            removeNotesFromGroupsAndTags(notesToBeDeleted)
            indexedNotes.remove(notesToBeDeleted)
            true
        } catch (e: StorageException) {
            false
        }
    }

    /**
     * A group or tag is saved only when removeDocumentIds reports a change. It is marked MODIFIED
     * only if it already has a cloud id, since one not yet uploaded has no cloud copy to update.
     */
    private fun removeNotesFromGroupsAndTags(list: List<Note>) {
        val ids = list.map { it.identifier }
        // remove notes from groups and tags
        cloudManager.groupsManager.groups
                .forEach { group ->
                    if (group.removeDocumentIds(ids)) {
                        cloudManager.groupsManager.saveGroup(group)
                        if (group.nimbusId != null) {
                            syncStatusRegister.addSyncRecord(group.getSyncRecord(), SyncRecord.Type.GROUP, SyncRecord.Status.MODIFIED)
                        }
                    }
                }
        cloudManager.tagsManager.tags
                .forEach { tag ->
                    if (tag.removeDocumentIds(ids)) {
                        cloudManager.tagsManager.saveTag(tag)
                        if (tag.nimbusId != null) {
                            syncStatusRegister.addSyncRecord(tag.getSyncRecord(), SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
                        }
                    }
                }
    }

    /**
     * onPage runs once with the whole document from toPage, or not at all when loadDocument
     * returns null; pageCount is not read.
     */
    override suspend fun getNoteContent(localId: String, pageCount: Int, onPage: (ByteArray) -> Unit) {
        loadDocument(localId)?.let { onPage(it.toPage()) }
    }

    /**
     * The Boolean from updateInfo is dropped, so an uncached local id passes silently.
     */
    override suspend fun setDocumentCloudId(localId: String, cloudId: String?, version: Int) {
        updateInfo(DocumentSyncInfo(localId, cloudId, version))
    }

    /**
     * The null local id keeps the node created by the Note constructor in toNote, so the new note
     * gets its own local identity.
     */
    override suspend fun createNewDocument(cloudDocument: DocumentPreview, pages: List<ByteArray>) {
        addDocument(DocumentSyncInfo(null, cloudDocument.documentId, cloudDocument.versionNumber), pages.toWill2Document())
    }

    /**
     * The local note is found by cloud id in a fresh library load; with no match, localId is null
     * and updateDocument logs and returns.
     */
    override suspend fun editExistingDocument(cloudDocument: DocumentPreview, pages: List<ByteArray>) {
        val localId = loadNotesInternal().firstOrNull { it.nimbusId == cloudDocument.documentId }?.identifier
        updateDocument(DocumentSyncInfo(localId, cloudDocument.documentId, cloudDocument.versionNumber), pages.toWill2Document())
    }

    /**
     * Only one ignored local id is compared; a null id is never ignored.
     */
    override fun isIgnored(localId: String?): Boolean = (localId != null && syncStatusRegister.getIgnored() == localId)

    /**
     * Must complete before any method that calls checkIfInitialized; calling it again replaces the
     * whole cache.
     */
    suspend fun loadNotes(): List<Note> {
        return loadNotesInternal().also {
            indexedNotes.set(it)
            initialized = true
        }
    }

    /**
     * Skips both the initialization check and the cache, so updateDocumentsInfo and
     * editExistingDocument see every stored note.
     */
    private suspend fun loadNotesInternal(): List<Note> {
        return suspendCoroutine { cont ->
            cloudManager.loadLibrary(asCloudTransactionListener(cont))
        }
    }

    /**
     * associateBy keeps the last note when two share an identifier.
     */
    suspend fun loadNotesMap(): Map<String, Note> = loadNotes().associateBy { it.identifier }


    /**
     * Rebuilds the note from its dimensions and metadata with layers null, so only the later save
     * carries ink. Title is copied only when non-null, so the constructor's value stays otherwise.
     */
    private fun Note.copyWithoutInk() = Note(creationDate, orientation, widthDP, heightDP, appStream).apply {
        templateId = this@copyWithoutInk.templateId
        isTemplateFlipped = this@copyWithoutInk.isTemplateFlipped
        language = this@copyWithoutInk.language
        if (null != this@copyWithoutInk.title) {
            title = this@copyWithoutInk.title
        }
        creationDate = this@copyWithoutInk.creationDate
        lastModifiedDate = this@copyWithoutInk.lastModifiedDate
        layers = null
    }

}

/**
 * Each page layer becomes one Base64 string; geometry is stored as the bounding-box and
 * transformation strings built from orientation and size.
 */
fun Note.toWill2Doc(): Will2Document {
    return Will2Document(
            title,
            page.layers.encodeLayers(),
            language,
            page.createBoundingBoxString(),
            page.createTransformationString(),
            templateId,
            isTemplateFlipped,
            creationDate,
            lastModifiedDate
    )
}

/**
 * isModified is true only when a non-zero timestamp (of its MODIFIED sync record) is passed, so
 * the default of 0 marks the document as unchanged.
 */
fun Note.toDocInfo(modificationTimestamp: Long = 0): DocumentSyncInfo {
    return DocumentSyncInfo(
            identifier,
            nimbusId,
            nimbusVersion,
            isModified = modificationTimestamp != 0L,
            hasPages = hasPages(),
            timestamp = modificationTimestamp
    )
}

/**
 * Builds a local [Note] from this document, taking the local id, cloud id and version
 * from [documentInfo].
 */
fun Will2Document.toNote(documentInfo: DocumentSyncInfo): Note {
    // Orientation comes from the transformation string, and the size from the bounding box.
    val orientation = Page.parseTransformationString(transform)
    val bb = Page.parseBoundingBoxString(boundingBox)

    // In landscape the box's sides are swapped: a box 800 wide and 600 high gives width 600 and
    // height 800.
    val width = if (OrientationUtils.isInLandscape(orientation)) bb.height() else bb.width()
    val height = if (OrientationUtils.isInLandscape(orientation)) bb.width() else bb.height()
    val template = this.templateId

    // toInt truncates, so a width of 600.7 becomes 600.
    return Note(
            this.created,
            orientation,
            width.toInt(),
            height.toInt(),
            MateConfiguration.appStream
    ).apply {

        // With a local id, the node is replaced by one built from that id while keeping the old
        // node's attributes; otherwise the constructor's node stays.
        documentInfo.localId?.let { localId ->
            val newNode = Node(Payload(localId))
            newNode.attributes = node.attributes
            node = newNode
        }

        nimbusVersion = documentInfo.version
        nimbusId = documentInfo.cloudId
        templateId = template
        isTemplateFlipped = this@toNote.isTemplateFlipped
        language = this@toNote.locale
        this@toNote.title?.let {
            this.title = it
        }
        creationDate = this@toNote.created
        lastModifiedDate = this@toNote.modified

        // Strokes already decoded by withDecodedInk are used directly; otherwise each Base64 ink
        // string is decoded here.
        val inkAux = this@toNote.decodedInk
        layers = if (inkAux is List<*>) {
            inkAux.map { Layer(this, it as List<Stroke>, creationDate) }
        } else {
            this@toNote.ink.decodeLayers(this)
        }
    }
}

/**
 * Decodes every layer string once and returns a copy, leaving the receiver unchanged.
 */
fun Will2Document.withDecodedInk(): Will2Document {
    val inkDecoded = this.ink.map {
        deserializeStrokes(Base64.decode(it, Base64.NO_WRAP))
    }

    return this.copy(decodedInk = inkDecoded)
}

private fun Page.createBoundingBoxString(): String {
    return Page.createBoundingBoxString(this.orientation, this.widthDP, this.heightDP)
}

private fun Page.createTransformationString(): String {
    return Page.createTransformationString(this.orientation, this.widthDP, this.heightDP)
}

/**
 * Null layers give an empty list, and a layer with null strokes encodes as an empty stroke list;
 * NO_WRAP keeps each string on one line.
 */
private fun List<Layer>?.encodeLayers(): List<String> {
    return this
            ?.map { layer ->
                StrokeUtils.decodeStrokes(layer.strokes ?: emptyList())
                Base64.encodeToString(
                        (layer.strokes ?: emptyList()).serializeStrokes(),
                        Base64.NO_WRAP
                )
            } ?: emptyList()
}

/**
 * Each string becomes one layer of the note, stamped with the note's creation date.
 */
private fun List<String>.decodeLayers(note: Note): List<Layer> {
    return this.map { inkMock ->
        Layer(
                note,
                deserializeStrokes(
                        Base64.decode(inkMock, Base64.NO_WRAP)
                ),
                note.creationDate
        )
    }
}

/**
 * Every stroke is appended to one encoder with encoding version 2.
 */
private fun List<Stroke>.serializeStrokes(): ByteArray {
    val encoder = InkEncoder()
    forEach { stroke ->
        encoder.encodePath(
                2, // encoding version
                stroke.points,
                stroke.size,
                stroke.stride,
                stroke.width,
                stroke.color,
                stroke.startValue,
                stroke.endValue,
                stroke.blendMode,
                stroke.paintIndex,
                stroke.strokeSeed,
                stroke.hasSeed()
        )
    }
    // The buffer is read from position 0 into an array of the reported size; a size of 0 returns
    // an empty array without touching the buffer.
    encoder.encodedData.let { byteBuffer ->
        return ByteArray(encoder.encodedDataSizeInBytes).also {
            if (encoder.encodedDataSizeInBytes > 0) {
                byteBuffer.position(0)
                byteBuffer.get(it)
            }
        }
    }
}

private fun deserializeStrokes(strokesData: ByteArray): List<Stroke> {

    // A direct little-endian buffer is filled, then rewound to 0 so the deserializer reads from
    // the start.
    val pathBuffer = ByteBuffer.allocateDirect(strokesData.size).order(ByteOrder.LITTLE_ENDIAN)
    pathBuffer.put(strokesData)
    pathBuffer.position(0)

    return StrokeSerializer().deserialize(pathBuffer, null, null)
}
