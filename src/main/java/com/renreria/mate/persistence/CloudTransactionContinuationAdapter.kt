/*
 * Turns a cloud transaction callback into the result of a suspended coroutine. A successful
 * callback resumes with the result, and a failed one resumes with StorageException.
 */
package com.renreria.mate.persistence

import com.renreria.cloud.manager.CloudTransactionListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CloudTransactionContinuationAdapter<T>(private val continuation: Continuation<T>
) : CloudTransactionListener<T>
{
    override fun onTransactionCompleted(result: T, success: Boolean) {
        if (success)
        {
            continuation.resume(result)
        }
        else
        {
            // On failure the result value is discarded.
            continuation.resumeWithException(StorageException())
        }
    }
}
