/*
 * Keeps sync records for notes, tags and groups, each split into modified and deleted slots, and
 * persists every slot in SharedPreferences as a set of JSON strings. The three in-memory maps are
 * filled from storage once, in the constructor, and all reads are served from them. An add or
 * remove that changes a slot works on a copy, puts the copy back into the map, then rewrites that
 * whole slot under the key from getSyncRecordsKey. A single ignored id is stored separately as a
 * plain string.
 */
package com.renreria.mate.persistence

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.renreria.mate.numbuscloud.SyncRecord
import com.renreria.mate.numbuscloud.SyncRecord.Status
import com.renreria.mate.numbuscloud.SyncRecord.Status.DELETED
import com.renreria.mate.numbuscloud.SyncRecord.Status.MODIFIED
import com.renreria.mate.numbuscloud.SyncRecord.Type
import com.renreria.mate.numbuscloud.SyncRecord.Type.GROUP
import com.renreria.mate.numbuscloud.SyncRecord.Type.NOTE
import com.renreria.mate.numbuscloud.SyncRecord.Type.TAG
import com.renreria.mate.numbuscloud.SyncStatusRegister

class PreferencesSyncStatusRegister(context: Context) : SyncStatusRegister {

  private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
      "${context.packageName}.register.pref", Context.MODE_PRIVATE)

  /**
   * Lenient parsing lets getStoredRecords accept stored JSON that strict mode would reject.
   */
  private val gson = GsonBuilder().setLenient().create()

  // Keep an internal cached index by type and status
  private val noteSyncRecords = mutableMapOf<Status, Set<SyncRecord>>()
  private val tagSyncRecords = mutableMapOf<Status, Set<SyncRecord>>()
  private val groupSyncRecords = mutableMapOf<Status, Set<SyncRecord>>()

  init {
    // At start up read from storage the three slots
    noteSyncRecords[DELETED] = getStoredRecords(DELETED_DOCUMENT_LIST)
    noteSyncRecords[MODIFIED] = getStoredRecords(MODIFIED_DOCUMENT_LIST)

    groupSyncRecords[DELETED] = getStoredRecords(DELETED_GROUP_LIST)
    groupSyncRecords[MODIFIED] = getStoredRecords(MODIFIED_GROUP_LIST)

    tagSyncRecords[DELETED] = getStoredRecords(DELETED_TAG_LIST)
    tagSyncRecords[MODIFIED] = getStoredRecords(MODIFIED_TAG_LIST)
  }

  /**
   * Linear scan of the cached slot; returns null when no record has this localId.
   */
  override fun getSyncRecord(localId: String, type: Type, status: Status): SyncRecord? =
      getSyncRecords(type, status).firstOrNull { it.localId == localId }

  override fun getSyncRecords(type: Type, status: Status): Set<SyncRecord> =
      getSyncRecordMap(type)[status] ?: emptySet()

  /**
   * Returns the live cache map, so assignments through it change what later reads see.
   */
  private fun getSyncRecordMap(type: Type): MutableMap<Status, Set<SyncRecord>> = when (type) {
    NOTE -> noteSyncRecords
    TAG -> tagSyncRecords
    GROUP -> groupSyncRecords
  }

  /**
   * These six keys must match the ones read in init, or a slot written here would not be reloaded
   * after a restart.
   */
  private fun getSyncRecordsKey(type: Type, status: Status): String = when (type) {

    NOTE -> when (status) {
      MODIFIED -> MODIFIED_DOCUMENT_LIST
      DELETED -> DELETED_DOCUMENT_LIST
    }
    TAG -> when (status) {
      MODIFIED -> MODIFIED_TAG_LIST
      DELETED -> DELETED_TAG_LIST
    }
    GROUP -> when (status) {
      MODIFIED -> MODIFIED_GROUP_LIST
      DELETED -> DELETED_GROUP_LIST
    }
  }

  override fun addSyncRecord(syncRecord: SyncRecord, type: Type, status: Status) {
    addSyncRecords(listOf(syncRecord), type, status)
  }

  override fun addSyncRecords(syncRecords: List<SyncRecord>, type: Type, status: Status) {
    val slot = getSyncRecordMap(type)
    // Working copy of the cached records for this type and status
    // Use set because a documentId should only appear once
    val syncRecordSet = slot[status]?.toMutableSet() ?: mutableSetOf()

    // A record with the same local id is replaced by the new one
    var needsUpdate = false

    syncRecords.forEach {
      // Matching is by localId, not record equality, so stored {localId "a", cloudId null} is
      // replaced by incoming {localId "a", cloudId "x"}.
      val recordInStorage = syncRecordSet.firstOrNull { t -> t.localId == it.localId }
      if (recordInStorage != null) {
        syncRecordSet.remove(recordInStorage)
        syncRecordSet.add(it)
        needsUpdate = true
      } else {
        needsUpdate = syncRecordSet.add(it) || needsUpdate
      }
    }

    // Storage is only rewritten when the slot actually changed.
    if (needsUpdate) {
      // The copy replaces the cached set instead of mutating it, so a set returned earlier by
      // getSyncRecords does not change under its caller.
      slot[status] = syncRecordSet
      setStoredRecords(syncRecordSet, getSyncRecordsKey(type, status))
    }
  }

  override fun removeSyncRecord(localId: String, type: Type, status: Status) {
    removeSyncRecords(type, status) { it.localId == localId }
  }

  override fun removeSyncRecordWithCloudId(cloudId: String, type: Type, status: Status) {
    removeSyncRecords(type, status) { it.cloudId == cloudId }
  }

  override fun removeSyncRecords(localIds: List<String>, type: Type, status: Status) {
    // Removes records whose localId is in the list; an empty list removes nothing.
    removeSyncRecords(type, status) { !localIds.none { t -> t == it.localId } }
  }

  override fun removeSyncRecordsWithCloudIds(cloudIds: List<String>, type: Type, status: Status) {
    removeSyncRecords(type, status) { !cloudIds.none { t -> t == it.cloudId } }
  }

  override fun setIgnored(localId: String?) {
    // With a null localId, putString removes the key, so getIgnored then returns null.
    sharedPreferences.edit().putString(IGNORED_ID, localId).apply()
  }

  override fun getIgnored(): String? = sharedPreferences.getString(IGNORED_ID, null)

  /**
   * Removes the records matching the predicate and persists the result
   */
  private fun removeSyncRecords(type: Type, status: Status, predicate: (SyncRecord) -> Boolean) {
    val syncRecordMap = getSyncRecordMap(type)
    val syncRecords = syncRecordMap[status]?.toMutableSet() ?: mutableSetOf()

    // Only if something changed update the storage
    if (syncRecords.removeAll(predicate)) {
      syncRecordMap[status] = syncRecords
      setStoredRecords(syncRecords, getSyncRecordsKey(type, status))
    }
  }

  private fun getStoredRecords(statusKey: String): Set<SyncRecord> {
    // A missing key yields an empty slot.
    val preferenceSet = sharedPreferences.getStringSet(statusKey, null) ?: emptySet()
    // Entries that Gson turns into null are dropped, and equal records collapse into one.
    return preferenceSet.mapNotNull { gson.fromJson(it, SyncRecord::class.java) }.toSet()
  }

  private fun setStoredRecords(syncRecords: Collection<SyncRecord>, statusKey: String) {
    // Each record becomes its own JSON string, and the whole slot is written at once.
    val preferenceSet = syncRecords.mapNotNull {
      gson.toJson(it)
    }.toSet()
    val editor = sharedPreferences.edit()
    editor.putStringSet(statusKey, preferenceSet)
    // apply writes asynchronously, while the cache was already updated by the caller.
    editor.apply()
  }

  companion object {

    /**
     * Changing any key value leaves data stored under the old key unread.
     */
    private const val DELETED_DOCUMENT_LIST = "deletedIds"
    private const val MODIFIED_DOCUMENT_LIST = "modifiedIds"

    private const val DELETED_GROUP_LIST = "deletedGroupIds"
    private const val MODIFIED_GROUP_LIST = "modifiedGroupIds"

    private const val DELETED_TAG_LIST = "deletedTagIds"
    private const val MODIFIED_TAG_LIST = "modifiedTagIds"

    private const val IGNORED_ID = "ignored"
  }
}
