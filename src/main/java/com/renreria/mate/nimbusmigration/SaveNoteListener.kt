/*
 * Turns the callback from a single-note cloud transaction into a coroutine result, resuming with
 * the returned note on success or with a StorageException on failure.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.StorageException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SaveNoteListener<T>(private val continuation: Continuation<T?>) :
    CloudTransactionListener<Note> {
    override fun onTransactionCompleted(data: Note?, success: Boolean) {
        if (success) {
            // A null note resumes the caller with null rather than failing.
            continuation.resume(data as T?)
        } else {
            continuation.resumeWithException(StorageException())
        }
    }
}
