/*
 * Keeps a registry of named sources, an optional default source and a weakly held set of runtime
 * bridges, and drives their recording callbacks. Each mutating method changes shared state inside
 * runLocked and copies the outcome into local variables. It then releases the lock before calling
 * onStartRecording, onSessionStart, onActivityForegrounded or onStopRecording through runBlocking.
 * Every callback step is skipped when the passed state equals StateSnapshot.EMPTY. trackPageview
 * only picks which registered source becomes the default.
 */
package source

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking
import lifecycle.ActivityTracker
import lifecycle.AppVisibilityTracker
import logging.HeapLogger
import model.StateSnapshot

internal class SourceManager {
    /**
     * A fair lock hands itself to waiting threads in arrival order.
     */
    private val lock = ReentrantLock(true)
    private val sources = mutableMapOf<String, Source>()
    /**
     * Backed by a WeakHashMap, so a bridge drops out of the set once it is garbage collected.
     */
    private val runtimeBridges =
        Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>())
    private var defaultSource: Source? = null

    private fun runLocked(block: () -> Unit) = lock.withLock(block)

    fun addSource(
        source: Source,
        setAsDefault: Boolean,
        timestamp: Date,
        currentState: StateSnapshot
    ) {
        var oldDefaultSource: Source? = null
        var previousSourceToReplace: Source? = null
        var skipped = false

        runLocked {
            val sourceWithTheSameNameAlreadyAdded = sources[source.name]
            previousSourceToReplace = sourceWithTheSameNameAlreadyAdded

            // Registering an equal source under its name changes nothing and starts no callbacks,
            // even though previousSourceToReplace is already set.
            if (sourceWithTheSameNameAlreadyAdded != null && sourceWithTheSameNameAlreadyAdded == source) {
                skipped = true
                return@runLocked
            }

            sources[source.name] = source
            if (setAsDefault) {
                oldDefaultSource = defaultSource
                defaultSource = source
            } else if (defaultSource?.name == source.name) {
                // A non-default source with the default source's name clears the default.
                oldDefaultSource = defaultSource
                defaultSource = null
            }
        }

        if (skipped) return

        // Copied into a val because a local var captured by the lambda cannot be smart cast to
        // non-null.
        val oldDefaultSourceNonNull = oldDefaultSource
        if (oldDefaultSourceNonNull != null) {
            if (setAsDefault) {
                HeapLogger.debug("Replaced default source ${oldDefaultSourceNonNull.name} with ${source.name}")
            } else {
                HeapLogger.debug("Removed default source ${oldDefaultSourceNonNull.name} when setting a new non-default source of the same name.")
            }
        }

        if (currentState == StateSnapshot.EMPTY) return
        // Runs after the lock is released and blocks the caller until the suspend calls finish:
        // the replaced source stops before the new one starts, then comes the session start, then
        // the foregrounded activity.
        runBlocking {
            previousSourceToReplace?.onStopRecording()
            source.onStartRecording(currentState.options)
            // Only a last-active time later than the timestamp counts as an ongoing session; for
            // example, 5000 against 4000 calls onSessionStart, while 4000 against 4000 does not.
            if (currentState.environment.lastTimeActiveMs > timestamp.time) {
                val sessionId = currentState.environment.activeSession.id
                val foregrounded = AppVisibilityTracker.isAppForegrounded
                source.onSessionStart(sessionId, timestamp, foregrounded)
            }
            val foregroundActivity = ActivityTracker.currentActivity ?: return@runBlocking
            source.onActivityForegrounded(foregroundActivity, timestamp)
        }
    }

    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date, currentState: StateSnapshot) {
        var alreadyAdded = false

        runLocked {
            // Set.add returns false when the bridge is already present, and that case skips
            // logging and callbacks.
            alreadyAdded = !runtimeBridges.add(bridge)
        }

        if (alreadyAdded) return

        HeapLogger.debug("Registered runtime bridge ${bridge.javaClass.name}")

        if (currentState == StateSnapshot.EMPTY) return
        runBlocking {
            bridge.onStartRecording(currentState.options)
            if (currentState.environment.lastTimeActiveMs > timestamp.time) {
                val sessionId = currentState.environment.activeSession.id
                val foregrounded = AppVisibilityTracker.isAppForegrounded
                bridge.onSessionStart(sessionId, timestamp, foregrounded)
            }
            val foregroundActivity = ActivityTracker.currentActivity ?: return@runBlocking
            bridge.onActivityForegrounded(foregroundActivity, timestamp)
        }
    }

    fun removeSource(name: String, currentState: StateSnapshot) {
        var removedSource: Source? = null
        runLocked {
            removedSource = sources.remove(name)
            if (defaultSource?.name == name) {
                defaultSource = null
            }
        }
        // The map and the default are updated even in the EMPTY state; an unknown name gives a
        // null removedSource and no stop call.
        if (currentState == StateSnapshot.EMPTY) return
        runBlocking {
            removedSource?.onStopRecording()
        }
    }

    fun removeRuntimeBridge(bridge: RuntimeBridge, currentState: StateSnapshot) {
        var removed = false
        runLocked {
            removed = runtimeBridges.remove(bridge)
        }

        if (!removed) return
        // The removal is logged in both branches, but onStopRecording is called only when the
        // state is not EMPTY.
        if (currentState == StateSnapshot.EMPTY) {
            HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")

            return
        }
        runBlocking {
            bridge.onStopRecording()
        }
        HeapLogger.debug("Removed runtime bridge ${bridge.javaClass.name}")
    }

    fun trackPageview(name: String, currentState: StateSnapshot) {
        // Only while recording does the named source become the default one.
        if (currentState == StateSnapshot.EMPTY) return
        runLocked {
            sources[name]?.let { defaultSource = it }
        }
    }

    /**
     * These return the backing collections themselves, read without the lock, so callers see later
     * changes.
     */
    fun getSources(): Map<String, Source> = sources
    fun getDefaultSource(): Source? = defaultSource
    fun getRuntimeBridges(): Set<RuntimeBridge> = runtimeBridges
}
