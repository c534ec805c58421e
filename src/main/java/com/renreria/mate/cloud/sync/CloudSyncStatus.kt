/*
 * Sync states that the scheduler publishes through its syncStatus LiveData.
 */
package com.renreria.mate.cloud.sync

enum class CloudSyncStatus {
    SYNCED,
    SYNCING,
    NOT_LOGGED_IN,
    SYNC_DISABLED,
    SYNC_ERROR
}
