/*
 * Top-level helpers, exposed to Java as NimbusCloudDatabaseManagerKt, that bridge coroutines to
 * listeners and build SyncRecords.
 */
@file:JvmName("NimbusCloudDatabaseManagerKt")

package com.renreria.mate.persistence

import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.SyncRecord
import kotlin.coroutines.Continuation

/**
 * Wraps a Continuation so that a listener-based call can resume a suspending caller.
 */
fun <T> asCloudTransactionListener(continuation: Continuation<T>): CloudTransactionListener<T> = CloudTransactionContinuationAdapter(continuation)

fun Note.getSyncRecord() = SyncRecord(localId = identifier, cloudId = nimbusId, version = nimbusVersion, timestamp = System.currentTimeMillis())
/**
 * requireNotNull throws IllegalArgumentException on a null nimbusId, so callers check it first.
 */
fun Tag.getSyncRecord() = SyncRecord(localId = identifier, cloudId = requireNotNull(nimbusId))
fun Group.getSyncRecord() = SyncRecord(localId = identifier, cloudId = requireNotNull(nimbusId))
