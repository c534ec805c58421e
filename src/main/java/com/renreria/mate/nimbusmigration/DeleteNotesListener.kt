/*
 * Bridges a callback-style cloud transaction that yields a note list into a suspended coroutine,
 * resuming the given continuation with the list on success or with a StorageException on failure.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.StorageException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class DeleteNotesListener<T>(private val continuation: Continuation<T?>) :
    CloudTransactionListener<List<Note>> {
    override fun onTransactionCompleted(data: List<Note>?, success: Boolean) {
        if (success) {
            // The list, possibly null, is cast to the caller's type before resuming.
            continuation.resume(data as T?)
        } else {
            continuation.resumeWithException(StorageException())
        }
    }
}
