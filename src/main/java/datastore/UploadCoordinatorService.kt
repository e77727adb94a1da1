/*
 * Runs the periodic upload on one background thread. Every upload interval it reads the pending
 * users and messages and posts them as one batch. Only on success does it mark the users uploaded
 * and delete the sent messages; a failure leaves everything for the next run. start() is
 * synchronized and cancels the previous schedule, so one environment uploads at a time.
 */
package datastore

import io.heap.core.common.proto.TrackProtos.UploadBatch
import logging.HeapLogger
import store.StateStore
import threading.HttpThreadFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Every upload interval, while its environment records, sends the pending users and messages and
 * clears what the server took. A new start replaces the earlier schedule.
 */
class UploadCoordinatorService {
    /**
     * A single thread, so two upload runs never overlap.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor(HttpThreadFactory("HeapUpload"))
    private var schedule: ScheduledFuture<*>? = null

    @Synchronized
    fun start(envId: String, uploader: DataUploaderService, dataStoreUploader: DataStoreUploader, stateStore: StateStore) {
        schedule?.cancel(false)
        // uploadInterval is in seconds: 15 becomes 15000 ms. Anything under 1 ms, including 0 or a
        // negative value, becomes 1 ms, because scheduleWithFixedDelay rejects a non-positive
        // delay.
        val interval = (uploader.uploaderOptions.uploadInterval * 1000).toLong().coerceAtLeast(1)
        // The first run waits one interval, and each later run waits an interval after the
        // previous one finishes.
        schedule = scheduler.scheduleWithFixedDelay({
            // An exception ends a fixed-delay schedule: so it ends once envId no longer records.
            if (stateStore.currentState.environment.envId != envId) {
                // Thrown outside the try, so it is not caught and logged, and the executor stops
                // running this task.
                throw CancellationException("$envId no longer records.")
            }
            try {
                // Exceptions are caught here so that one failed upload does not end the schedule.
                uploadPending(envId, uploader, dataStoreUploader)
            } catch (e: Exception) {
                HeapLogger.warn("Upload failed; the data is kept for the next upload.", throwable = e)
            }
        }, interval, interval, TimeUnit.MILLISECONDS)
    }

    private fun uploadPending(envId: String, uploader: DataUploaderService, dataStoreUploader: DataStoreUploader) {
        val users = dataStoreUploader.pendingUsers(envId)
        val messages = dataStoreUploader.pendingMessages(envId)
        // Nothing is sent when both lists are empty.
        if (users.isEmpty() && messages.isEmpty()) return
        val batch = UploadBatch.newBuilder().addAllUsers(users).addAllMessages(messages.values).build()
        // A false result leaves the users pending and the messages stored, so the same data is
        // read again next time.
        if (uploader.upload(batch)) {
            dataStoreUploader.markUsersUploaded(users)
            dataStoreUploader.deleteMessages(messages.keys)
            HeapLogger.debug("Uploaded ${users.size} users and ${messages.size} messages.")
        }
    }

    fun interface Provider {
        fun create(): UploadCoordinatorService
    }
}
