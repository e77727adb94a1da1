// Stand-in for the Heap SDK's public RuntimeBridge contract (not served by any registry): what the
// core calls on a registered bridge or source.
package io.heap.core.api.plugin.contract

import contract.TrackedActivity
import io.heap.core.Options
import java.util.Date

interface RuntimeBridge {
    suspend fun onStartRecording(options: Options)
    suspend fun onStopRecording()
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onApplicationBackgrounded(timestamp: Date)
}
