/*
 * Wraps the base database manager so that note, tag and group changes made through it are also
 * queued in syncStatusRegister as SyncRecords marked MODIFIED or DELETED. Most note operations
 * forward to the superclass with a wrapping listener. That listener first calls the caller's
 * listener and then, only when the transaction reports ok, adds the records. Note MODIFIED records
 * are queued only while trackNoteUpdates is true, which follows login and logout. Deletions and
 * tag or group changes are queued whenever the item has a non-empty nimbusId. One shared instance
 * is handed out by getInstance.
 */
package com.renreria.mate.persistence

import android.content.Context
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.CloudSynchronizationService
import com.renreria.mate.numbuscloud.NimbusCloudStorage
import com.renreria.mate.numbuscloud.SyncRecord
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

/**
 * CoroutineScope is delegated to GlobalScope, so launch calls made on this object run in the
 * application-wide scope.
 */
class NimbusCloudDatabaseManager private constructor(context: Context) : DatabaseManager(context), CoroutineScope by GlobalScope {
    private val appVersion = Utils.getAppVersion(context)
    /**
     * Built on first access from the app stream, app version, cloud URL and token provider; the
     * default lazy is synchronized, so concurrent first reads still build a single service.
     */
    val cloudService: CloudSynchronizationService by lazy {
        CloudSynchronizationService(NimbusCloudStorage(
                MateConfiguration.appStream,
                appVersion,
                MateConfiguration.nimbusCloudUrl,
                NimbusAuthenticator.getNimbusAccessTokenProvider()))
    }

    /**
     * Starts from whether a user was logged in at construction and is then switched by onLogin and
     * onLogout; it gates only the MODIFIED note records below, never deletions.
     */
    private var trackNoteUpdates: Boolean = NimbusAuthenticator.hasLoggedUser

    init {
        // Passes null to the same register call that setIgnored below forwards to, once when the
        // single instance is built.
        syncStatusRegister.setIgnored(null)
    }

    override fun onLogin() {
        super.onLogin()
        trackNoteUpdates = true
    }

    override fun onLogout() {
        super.onLogout()
        trackNoteUpdates = false
    }

    override fun addNote(note: Note, listener: CloudTransactionListener<Note>?) {
        super.addNote(note, object : CloudTransactionListener<Note> {
            override fun onTransactionCompleted(result: Note?, ok: Boolean) {
                // The caller's listener is notified before any record is queued, on failure as
                // well as on success.
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }
                if (ok && trackNoteUpdates) {
                    // The record comes from the note passed in, not from result, and getSyncRecord
                    // stamps it with the current time.
                    syncStatusRegister.addSyncRecord(note.getSyncRecord(), SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)

                }
            }
        })
    }

    override fun saveNotes(notes: MutableList<out Note>, listener: CloudTransactionListener<MutableList<Note>>?) {
        super.saveNotes(notes, object : CloudTransactionListener<MutableList<Note>> {
            override fun onTransactionCompleted(result: MutableList<Note>?, ok: Boolean) {
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }
                if (ok && trackNoteUpdates) {
                    // Every note in the input list is queued in one batch, whether or not it has a
                    // nimbusId.
                    syncStatusRegister.addSyncRecords(notes.map { it.getSyncRecord() }, SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
                }
            }
        })
    }

    override fun saveNoteContent(note: Note, listener: CloudTransactionListener<Note>?) {
        super.saveNoteContent(note, object : CloudTransactionListener<Note> {
            override fun onTransactionCompleted(result: Note?, ok: Boolean) {
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }

                if (ok && trackNoteUpdates) {
                    syncStatusRegister.addSyncRecord(note.getSyncRecord(), SyncRecord.Type.NOTE, SyncRecord.Status.MODIFIED)
                }
            }
        })
    }

    override fun splitNotes(splitPosition: Int, deletedNote: Note, newNote1: Note, newNote2: Note, listener: CloudTransactionListener<Boolean>?) {
        super.splitNotes(splitPosition, deletedNote, newNote1, newNote2, object : CloudTransactionListener<Boolean> {
            override fun onTransactionCompleted(result: Boolean?, ok: Boolean) {
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }
                // Only the removed original is recorded, and only if it has a cloud id; newNote1
                // and newNote2 get no record here, and trackNoteUpdates is not checked.
                if (ok) {
                    deletedNote.nimbusId.runIfNotNullOrEmpty { syncStatusRegister.addSyncRecord(deletedNote.getSyncRecord(), SyncRecord.Type.NOTE, SyncRecord.Status.DELETED) }
                }
            }
        })
    }

    override fun mergeNotesInDatabase(mergedNotes: MutableList<Note>?, targetNoteListPosition: Int, mergedNote: Note?, listener: CloudTransactionListener<MutableList<Note>>?) {
        super.mergeNotesInDatabase(mergedNotes, targetNoteListPosition, mergedNote, object : CloudTransactionListener<MutableList<Note>> {
            override fun onTransactionCompleted(result: MutableList<Note>?, ok: Boolean) {
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }

                if (ok) {
                    // Assumes result is non-null when ok. Notes without a nimbusId are dropped by
                    // mapNotNull; e.g. a result of three notes, one with a null nimbusId, gives
                    // two DELETED records.
                    val deletedSyncRecords = result!!.mapNotNull { note ->
                        var record: SyncRecord? = null
                        note.nimbusId.runIfNotNullOrEmpty {
                            record = note.getSyncRecord()
                        }

                        record
                    }

                    syncStatusRegister.addSyncRecords(deletedSyncRecords, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
                }
            }
        })
    }

    override fun <T> removeNote(note: Note, listener: CloudTransactionListener<T>?) {
        // Captured before super.removeNote runs, so the record and its timestamp come from the
        // note as it was when removal was requested.
        var syncRecord: SyncRecord? = null

        note.nimbusId.runIfNotNullOrEmpty {
            syncRecord = note.getSyncRecord()
        }

        super.removeNote(note, object : CloudTransactionListener<T> {
            override fun onTransactionCompleted(result: T, ok: Boolean) {
                listener?.let {
                    it.onTransactionCompleted(result, ok)
                }

                if (ok) {
                    syncRecord?.let {
                        syncStatusRegister.addSyncRecord(it, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)
                    }
                }

            }
        })
    }

    override fun removeListOfNotes(notesToBeDeleted: MutableList<out Note>?, onNotesDeletedListener: CloudTransactionListener<MutableList<Note>>?) {
        // A null list yields no records, but the original, possibly null, list is still passed to
        // the superclass.
        val notes = notesToBeDeleted ?: mutableListOf()
        val syncRecords = notes.mapNotNull { note ->
            var syncRecord: SyncRecord? = null
            note.nimbusId.runIfNotNullOrEmpty {
                syncRecord = note.getSyncRecord()
            }
            syncRecord
        }.toList()


        super.removeListOfNotes(notesToBeDeleted, object : CloudTransactionListener<MutableList<Note>> {
            override fun onTransactionCompleted(result: MutableList<Note>?, ok: Boolean) {
                onNotesDeletedListener?.let {
                    it.onTransactionCompleted(result, ok)
                }

                if (ok) {
                    syncStatusRegister.addSyncRecords(syncRecords, SyncRecord.Type.NOTE, SyncRecord.Status.DELETED)

                }
            }
        })
    }

    override fun addTag(tagTitle: String): Tag {
        // Returns the superclass's tag unchanged and queues it as MODIFIED only if it has a cloud
        // id.
        return super.addTag(tagTitle).also {
            updateTagChanges(it)

        }
    }

    override fun updateTag(oldTag: String, newTag: String): Tag {
        return super.updateTag(oldTag, newTag).also {
            updateTagChanges(it)
        }
    }

    /**
     * Shared by addTag and the two-string updateTag.
     */
    private fun updateTagChanges(tag: Tag) {
        tag.nimbusId.runIfNotNullOrEmpty {
            syncStatusRegister.addSyncRecord(tag.getSyncRecord(), SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
        }
    }

    override fun deleteTag(tagName: String): Tag? {
        // The tag is looked up before deletion so its cloud id is still at hand; an unknown name
        // returns null and deletes nothing, and super.deleteTag's own return value is discarded.
        return findTagByName(tagName)?.also { tag ->
            super.deleteTag(tagName)
            tag.nimbusId.runIfNotNullOrEmpty {
                syncStatusRegister.addSyncRecord(tag.getSyncRecord(), SyncRecord.Type.TAG, SyncRecord.Status.DELETED)
            }
        }
    }

    override fun updateTag(tag: Tag) {
        // This override calls neither the superclass nor a manager; it only queues the record.
        tag.nimbusId.runIfNotNullOrEmpty {
            syncStatusRegister.addSyncRecord(tag.getSyncRecord(), SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
        }
    }

    override fun updateTags(notes: MutableList<out Note>, appliedTags: MutableList<String>, removedTags: MutableList<String>) {
        // Notes without an identifier are skipped; e.g. identifiers "a", null and "b" give ["a",
        // "b"]. With none left, the method returns before any tag lookup or save.
        val documentIds = notes.mapNotNull { it.identifier }.toMutableList()

        if (documentIds.isEmpty()) {
            return
        }

        val modifiedTags = mutableListOf<SyncRecord>()

        // A tag is saved and queued only when addDocumentIds returns true; names that match no tag
        // are skipped.
        appliedTags.forEach { appliedTag ->
            findTagByName(appliedTag)?.let { tag ->
                if (tag.addDocumentIds(documentIds)) {
                    tag.nimbusId.runIfNotNullOrEmpty {
                        modifiedTags.add(tag.getSyncRecord())
                    }
                    tagsManager.saveTag(tag)
                }
            }
        }
        // Same rule as the applied loop, keyed on removeDocumentIds returning true.
        removedTags.forEach { removedTag ->
            findTagByName(removedTag)?.let { tag ->
                if (tag.removeDocumentIds(documentIds)) {
                    tag.nimbusId.runIfNotNullOrEmpty {
                        modifiedTags.add(tag.getSyncRecord())
                    }
                    tagsManager.saveTag(tag)
                }
            }
        }
        // Both loops feed one batch, so a tag changed through both lists appears twice; an empty
        // list is still passed on.
        syncStatusRegister.addSyncRecords(modifiedTags, SyncRecord.Type.TAG, SyncRecord.Status.MODIFIED)
    }

    override fun updateGroup(group: Group) {
        group.nimbusId.runIfNotNullOrEmpty {
            syncStatusRegister.addSyncRecord(group.getSyncRecord(), SyncRecord.Type.GROUP, SyncRecord.Status.MODIFIED)
        }
    }

    override fun deleteGroup(group: Group) {
        // The group is deleted first, and its record is then built from the same object passed in.
        groupsManager.deleteGroup(group)
        group.nimbusId.runIfNotNullOrEmpty {
            syncStatusRegister.addSyncRecord(group.getSyncRecord(), SyncRecord.Type.GROUP, SyncRecord.Status.DELETED)
        }
    }


    override fun addSelectedNotesToGroup(group: Group, noteIds: MutableList<String>) {
        // Saves the group with the added ids, then reuses updateGroup to queue it as MODIFIED when
        // it has a cloud id.
        group.addDocumentIds(noteIds)
        groupsManager.saveGroup(group)
        updateGroup(group)
    }


    override fun setIgnored(identifier: String?) {
        syncStatusRegister.setIgnored(identifier)
    }


    /**
     * Calls block with the receiver only when it is neither null nor empty.
     */
    private fun String?.runIfNotNullOrEmpty(block: (String) -> Unit) {
        if (this.isNullOrEmpty().not()) {
            block.invoke(this!!)
        }
    }

    companion object {
        const val ROOT_DIRECTORY_ID = "root"

        /**
         * Volatile, so a thread that reads a non-null instance outside the lock sees it fully
         * constructed.
         */
        @Volatile
        private var instance: NimbusCloudDatabaseManager? = null

        @JvmStatic
        fun getInstance(context: Context): NimbusCloudDatabaseManager {
            // Double-checked locking: the second check inside synchronized keeps two threads that
            // both saw null from building two instances. Only the first caller's context is ever
            // used.
            return instance ?: synchronized(this) {
                instance ?: NimbusCloudDatabaseManager(context).also { instance = it }
            }
        }
    }

}
