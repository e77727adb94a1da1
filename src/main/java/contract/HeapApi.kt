/*
 * Declares the operations the Heap core offers: starting and stopping recording for an
 * environment, tracking events and pageviews, identity and session queries, user and global
 * properties, web view cookie settings, runtime bridges and source activation. Most calls carry an
 * explicit timestamp rather than reading the clock, so callers decide the moment each operation is
 * recorded against.
 */
package contract

import cookie.CookieSettings
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import plugin.PageviewSource
import plugin.SourceLibrary
import java.util.Date

/** What the SDK's facade and plug-ins call on the Heap core. */
interface HeapApi {
    fun startRecording(envId: String, options: Options, timestamp: Date)
    fun stopRecording()
    fun track(event: String, properties: Map<String, Any>, timestamp: Date, library: SourceLibrary?, pageviewSource: PageviewSource?)
    fun trackPageview(name: String)
    fun identify(identity: String, timestamp: Date)
    fun resetSession()
    fun refreshState(timestamp: Date)
    fun getIdentity(): String?
    fun getUserId(): String?
    fun getSessionId(timestamp: Date): String?
    fun fetchSessionId(timestamp: Date): String?
    fun addUserProperties(properties: Map<String, Any>)
    fun addGlobalProperties(properties: Map<String, Any>)
    fun removeGlobalProperty(name: String)
    fun clearGlobalProperties()
    fun updateJsSettings(heapJsSettings: CookieSettings, timestamp: Date)
    fun addRuntimeBridge(bridge: RuntimeBridge)
    fun handleBridgeUpdate(bridge: RuntimeBridge, timestamp: Date)
    fun setSourceActive(source: Source, active: Boolean, timestamp: Date)
    fun unloadEnvironment(name: String)
}
