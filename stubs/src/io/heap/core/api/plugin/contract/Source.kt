// Stand-in for the Heap SDK's public Source contract (not served by any registry): what the core
// calls on a registered source.
package io.heap.core.api.plugin.contract

import contract.TrackedActivity
import io.heap.core.Options
import java.util.Date

interface Source {
    val name: String

    suspend fun onStartRecording(options: Options)
    suspend fun onStopRecording()
    suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
    suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date)
    suspend fun onApplicationForegrounded(timestamp: Date)
    suspend fun onApplicationBackgrounded(timestamp: Date)
}
