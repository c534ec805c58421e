/*
 * Contract for storing sync records grouped by SyncRecord.Type and SyncRecord.Status, where each
 * read, add and removal names both; removal goes by local id or by cloud id, one at a time or as a
 * list.
 */
package com.renreria.mate.numbuscloud

interface SyncStatusRegister {

    fun getSyncRecords(type: SyncRecord.Type, status: SyncRecord.Status): Set<SyncRecord>

    fun getSyncRecord(localId: String, type: SyncRecord.Type, status: SyncRecord.Status): SyncRecord?

    fun addSyncRecord(syncRecord: SyncRecord, type: SyncRecord.Type, statusFlag: SyncRecord.Status)

    fun addSyncRecords(syncRecords: List<SyncRecord>, type: SyncRecord.Type, status: SyncRecord.Status)

    fun removeSyncRecord(localId: String, type: SyncRecord.Type, status: SyncRecord.Status)

    fun removeSyncRecords(localIds: List<String>, type: SyncRecord.Type, status: SyncRecord.Status)

    fun removeSyncRecordWithCloudId(cloudId: String, type: SyncRecord.Type, status: SyncRecord.Status)

    fun removeSyncRecordsWithCloudIds(cloudIds: List<String>, type: SyncRecord.Type, status: SyncRecord.Status)

    /**
     * Takes one nullable local id, which is read back through getIgnored.
     */
    fun setIgnored(localId: String?)

    fun getIgnored(): String?
}
