@file:JvmName("NimbusCloudDatabaseManagerKt")

package com.renreria.mate.persistence

import com.renreria.cloud.models.Group
import com.renreria.cloud.models.Tag
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.numbuscloud.SyncRecord
import kotlin.coroutines.Continuation

fun <T> Continuation<T>.asCloudTransactionListener() = CloudTransactionContinuationAdapter(this)

/**
 * The timestamp is taken when the record is built. Tag and Group records throw
 * IllegalArgumentException on a null nimbusId, so callers check it first.
 */
fun Note.getSyncRecord() = SyncRecord(documentId = identifier, nimbusId = nimbusId, nimbusVersion = nimbusVersion, timeStamp = System.currentTimeMillis())
fun Tag.getSyncRecord() = SyncRecord(documentId = identifier, nimbusId = requireNotNull(nimbusId))
fun Group.getSyncRecord() = SyncRecord(documentId = identifier, nimbusId = requireNotNull(nimbusId))
