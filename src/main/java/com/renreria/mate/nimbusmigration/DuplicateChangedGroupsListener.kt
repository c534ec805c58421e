/*
 * Suspends a caller until a cloud transaction over groups finishes, resuming the continuation with
 * the group list on success or with a StorageException on failure.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.cloud.models.Group
import com.renreria.mate.persistence.StorageException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class DuplicateChangedGroupsListener<T>(private val continuation: Continuation<T?>) :
    CloudTransactionListener<List<Group>> {
    override fun onTransactionCompleted(result: List<Group>?, success: Boolean) {
        if (success) {
            // A null group list resumes the caller with null rather than failing.
            continuation.resume(result as? T)
        } else {
            continuation.resumeWithException(StorageException())
        }
    }
}
