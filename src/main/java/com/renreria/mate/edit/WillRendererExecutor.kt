package com.renreria.mate.edit

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class WillRendererExecutor {
    /**
     * One worker thread runs tasks in submission order, never two at once.
     */
    private val executorService = Executors.newSingleThreadExecutor { r ->
        Thread(r).apply {
            name = "GLRenderingThread"
            priority = Thread.NORM_PRIORITY
        }
    }
    private val job = Job()
    //Executor will lazily start when there's first task submitted
    //Only one task at a time
    private val scope = CoroutineScope(
        executorService.asCoroutineDispatcher() + job
    )

    fun submitTask(task: Runnable) {
        // Returns at once; the task runs later on the worker thread.
        scope.launch {
            task.run()
        }
    }

    fun submitBlockingTask(task: Runnable) {
        // Waits for the task to finish on the worker thread before returning.
        kotlinx.coroutines.runBlocking(scope.coroutineContext) {
            task.run()
        }
    }

    fun shutdown() {
        job.cancel()  // Cancels all coroutines launched in this scope
        // Cancelling first drops coroutines not yet run, then the thread is let go.
        executorService.shutdown()
    }
}
