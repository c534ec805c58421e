/*
 * Keeps local Tag and Group records in step with the cloud metadata service. The storage class
 * finds a local record by name, sync id or local id, copies the remote id and last-modified value
 * onto it and saves it through the database manager. Lookups that find nothing are skipped without
 * error. The top-level extensions convert between local records and sync payloads: note
 * identifiers become cloud ids on the way out, and cloud ids become note identifiers on the way
 * in.
 */
package com.renreria.mate.cloud.sync

import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.MetadataStorage
import com.renreria.mate.numbuscloud.models.DirectorySyncInfo
import com.renreria.mate.numbuscloud.models.GetDirectoryStatus
import com.renreria.mate.numbuscloud.models.MetadataStatus
import com.renreria.mate.numbuscloud.models.TagStatus
import com.renreria.mate.numbuscloud.models.TagSyncInfo
import com.renreria.mate.persistence.NimbusCloudDatabaseManager

/** Implementation of the [MetadataStorage] that handles how Nimbus Tags / Groups are stored
 * on the local database.
 */
class NimbusMetadataStorage(private val databaseManager: NimbusCloudDatabaseManager) : MetadataStorage {

    /**
     * Matches the local tag by name, because a newly created tag has no remote id yet; if no tag
     * has that name, nothing is written.
     */
    override fun addTag(tagName: String, updateStatus: MetadataStatus) {
        val localTag = databaseManager.findTagByName(tagName)
        localTag?.apply {
            nimbusId = updateStatus.id
            updateTag(this, updateStatus)

        }
    }

    /**
     * Finds the tag by its sync id; when none matches, the status is dropped.
     */
    override fun updateTag(syncId: String, updateStatus: MetadataStatus) {
        databaseManager.findTagBySyncId(syncId)
                ?.let { localTag ->
                    updateTag(localTag, updateStatus)
                }
    }

    /**
     * Mutates the given tag in place and persists it, so a caller holding the same instance sees
     * the new id and date.
     */
    override fun updateTag(tag: Tag, updateStatus: MetadataStatus) {
        tag.apply {
            nimbusId = updateStatus.id
            modifiedDateStr = updateStatus.lastModified
            databaseManager.tagsManager.saveTag(this)
        }
    }

    /**
     * Uses the same local-id lookup as the legacy-id overload, so both reach the shared save path
     * below.
     */
    override fun addGroup(localId: String, updateStatus: MetadataStatus) {
        databaseManager.groupsManager.findGroupById(localId)
                ?.let { group ->
                    updateGroup(group, updateStatus)
                }
    }

    override fun updateGroup(legacyId: String, updateStatus: MetadataStatus) {
        databaseManager.groupsManager.findGroupById(legacyId)
                ?.let { group ->
                    updateGroup(group, updateStatus)
                }
    }

    override fun updateGroup(group: Group, updateStatus: MetadataStatus) {
        group.apply {
            nimbusId = updateStatus.id
            modifiedDateStr = updateStatus.lastModified
            databaseManager.groupsManager.saveGroup(this)
        }
    }
}

/**
 * When updateDocuments is false, documentIds is null rather than an empty list, so the payload
 * carries no document list at all.
 */
fun Group.toDirectorySyncInfo(syncedNotes: List<Note>, updateDocuments: Boolean): DirectorySyncInfo {
    // Only notes that belong to this group and already have a cloud id are included; a note with a
    // null nimbusId is skipped.
    val documentIds = syncedNotes.mapNotNull { note ->
        note.nimbusId?.takeIf { documents.contains(note.identifier) }
    }
    return DirectorySyncInfo(
            "root",
            name ?: "",
            documentIds = if (updateDocuments) {
                documentIds

            } else {
                null
            },
            properties = node.attributes
    )
}

/**
 * With no notes passed, documentIds is null; a null name is sent as "".
 */
fun Tag.toTagSyncInfo(syncedNotes: List<Note>? = null): TagSyncInfo {
    return TagSyncInfo(
            documentIds = syncedNotes?.mapNotNull { note ->
                note.nimbusId?.takeIf { documents.contains(note.identifier) }
            },
            name = name ?: ""
    )
}

/**
 * Overwrites the group's id, date and name with the remote values, and returns the same instance
 * without saving it.
 */
fun GetDirectoryStatus.mapToGroup(group: Group, syncedNotes: List<Note>): Group {
    group.nimbusId = id
    group.modifiedDateStr = lastModified
    group.name = label

    val updatedDocIds = documents.run {
        map { it.documentId }
    }

    // Turns remote ids back into local ones. For example, if the remote documents are [n1, n9] and
    // only one synced note has nimbusId n1, with identifier L1, then only L1 is added.
    val localDocIds = syncedNotes.mapNotNull { note ->
        note.nimbusId?.takeIf { updatedDocIds.contains(it) }?.let {
            note.identifier
        }
    }

    group.addDocumentIds(localDocIds)
    return group
}

/**
 * Matches remote ids the same way as mapToGroup, but the tag's name is left unchanged.
 */
fun TagStatus.mapToTag(tag: Tag, syncedNotes: List<Note>): Tag {
    tag.nimbusId = id
    tag.modifiedDateStr = lastModified

    val localDocIds = syncedNotes.mapNotNull { note ->
        note.nimbusId
                ?.takeIf { documents.contains(it) }
                ?.let {
                    note.identifier
                }
    }

    tag.addDocumentIds(localDocIds)
    return tag
}
