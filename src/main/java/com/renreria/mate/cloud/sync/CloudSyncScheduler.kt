/*
 * Declares the cloud sync contract: observable sync status, preview and session-expiry signals,
 * plus hooks for one-time sync, login, logout and setting changes.
 */
package com.renreria.mate.cloud.sync

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renreria.mate.event.LiveDataEvent

interface CloudSyncScheduler {
    val syncStatus : MutableLiveData<CloudSyncStatus>
    val previewsGenerated: MutableLiveData<Boolean>
    fun startOneTimeSync()
    fun onLogin(userId: String)
    fun onLogout()
    fun onSyncEnabledChanged()
    val sessionExpired: LiveData<LiveDataEvent<Boolean>>
}
