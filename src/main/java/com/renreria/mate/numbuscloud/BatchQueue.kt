package com.renreria.mate.numbuscloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Groups queued items into batches of at most batchSize and hands each batch to handler, with up to
 * parallelism batches in flight. Handlers share one thread, so they may update shared state; they
 * overlap only while suspended (e.g. on network calls).
 */
class BatchQueue<T>(parallelism: Int, private val batchSize: Int, private val handler: suspend (List<T>) -> Unit) {

    private val items = Channel<T>(Channel.UNLIMITED)

    @Suppress("EXPERIMENTAL_API_USAGE")
    private val work = CoroutineScope(Dispatchers.IO.limitedParallelism(1)).async {
        val slots = Semaphore(parallelism)
        val batch = ArrayList<T>(batchSize)
        suspend fun handOver() {
            val next = batch.toList()
            batch.clear()
            slots.acquire()
            launch { try { handler(next) } finally { slots.release() } }
        }
        for (item in items) {
            batch.add(item)
            if (batch.size == batchSize) handOver()
        }
        if (batch.isNotEmpty()) handOver()
    }

    fun addToQueue(newItems: Collection<T>) = newItems.forEach { items.trySend(it) }

    /** No more items come: the last, smaller batch is handed over. */
    fun finishAddingJob() {
        items.close()
    }

    /** Waits for every batch; a handler's exception is thrown here. */
    suspend fun join() = work.await()
}
