package bridge

import contract.HeapApi
import java.util.Date

/**
 * Reports the cookie syncs that were counted before the API was available, once per sync.
 */
class PendingEventFlusher(private val syncer: WebCookieManager = WebCookieManager()) {

    fun flush(heapApi: HeapApi, timestamp: Date) {
        // Drained in one step, so a sync counted while this flush runs is reported on the next
        // flush, never twice.
        val pendingEvents = syncer.drainPendingCounts()
        pendingEvents.forEach {(cookieSettings, eventCount) ->
            repeat(eventCount) {
                heapApi.updateJsSettings(cookieSettings, timestamp)
            }
        }
    }
}
