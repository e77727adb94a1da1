/*
 * Wraps each submitted lambda in a try/catch before queueing it on a single-thread executor, so
 * failures are logged one task at a time.
 */
package util

import logging.HeapLogger
import threading.HttpThreadFactory
import java.util.concurrent.Executors

/**
 * One background thread for the data store: tasks run one at a time in the order given, and a
 * failing task is logged without stopping the ones after it.
 */
class DataStoreExecutor {
    /**
     * The worker comes from HttpThreadFactory, so it is a daemon named HeapDataStore.
     */
    private val executor = Executors.newSingleThreadExecutor(HttpThreadFactory("HeapDataStore"))

    fun execute(task: () -> Unit) = executor.execute {
        try {
            task()
        } catch (e: Exception) {
            HeapLogger.error("A data store task failed.", throwable = e)
        }
    }
}
