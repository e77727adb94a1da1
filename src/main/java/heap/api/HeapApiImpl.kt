/*
 * Implements the HeapApi entry points by running every state change through a fair lock around a
 * StateStore, then handing the resulting UpdateResults to a data store executor. Each mutating
 * call captures the current sources and runtime bridges while it holds the lock, so the deferred
 * handleChanges task sees them as they were at the moment of the update. handleChanges turns the
 * update flags into persistence writes, track messages and lifecycle callbacks on sources and
 * bridges, in a fixed order. startRecording registers app visibility and activity listeners that
 * forward those events to the sources and bridges, and stopRecording removes them.
 */
package heap.api

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp

import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos

import java.util.Date
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.runBlocking

import store.StateStore

import model.StateSnapshot
import model.UpdateResults
import model.UpdateFlags

import bridge.WebCookieManager

import contract.AppVisibilityCallback
import contract.HeapApi
import contract.TrackedActivity

import source.SourceManager

import plugin.PageviewSource
import plugin.SourceLibrary

import pageviews.PageviewResolver

import lifecycle.ActivityTracker
import lifecycle.AppVisibilityTracker

import datastore.DataStorePruneService
import datastore.DataStoreSdk
import datastore.DataStoreUploader
import datastore.DataUploaderService
import datastore.InfoBuilder
import datastore.StateStoreService
import datastore.UploadCoordinatorService

import util.DataStoreExecutor
import util.IdGenerator
import util.fromDate
import util.plusMillis
import util.toProtoValueMap
import util.toSanitizedProperties

import logging.HeapLogger

import cookie.CookieSettings

/**
 * Each injected service is built through its provider only on first use, so constructing this
 * class creates none of them.
 */
internal class HeapApiImpl(
    stateStoreServiceProvider: StateStoreService.Provider,
    dataStorePruneServiceProvider: DataStorePruneService.Provider,
    dataStoreSdkOperationsProvider: DataStoreSdk.Provider,
    dataStoreUploaderOperationsProvider: DataStoreUploader.Provider,
    infoBuilderProvider: InfoBuilder.Provider,
    private val dataUploaderServiceProvider: DataUploaderService.Provider,
    uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
    private val dataStoreExecutor: DataStoreExecutor = DataStoreExecutor()
) : HeapApi {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first accesses still create the
     * service once.
     */
    private val stateStoreService: StateStoreService by lazy {
        stateStoreServiceProvider.create()
    }

    private val dataStorePruneService: DataStorePruneService by lazy {
        dataStorePruneServiceProvider.create()
    }

    private val dataStoreSdkOperations: DataStoreSdk by lazy {
        dataStoreSdkOperationsProvider.create()
    }

    private val dataStoreUploaderOperations: DataStoreUploader by lazy {
        dataStoreUploaderOperationsProvider.create()
    }

    private val infoBuilder: InfoBuilder by lazy {
        infoBuilderProvider.create()
    }

    private val uploadCoordinatorService: UploadCoordinatorService by lazy {
        uploadCoordinatorServiceProvider.create()
    }

    /**
     * The first access here also forces stateStoreService and infoBuilder to be created, so the
     * first API call that touches state triggers both providers.
     */
    val stateStore: StateStore by lazy {
        StateStore(
            stateStoreService,
            infoBuilder
        )
    }

    private val sourceManager: SourceManager by lazy { SourceManager() }

    private val jsSettingsSender: WebCookieManager by lazy { WebCookieManager() }

    /**
     * These are single instances, so stopRecording removes the same listener objects that
     * startRecording registered.
     */
    private val appVisibilityStateChangeListener = AppVisibilityListener()
    private val currentActivityTrackerListener = ActivityTrackerListener()

    /**
     * Lock that must be held when performing any heap api operation that mutates state or reads
     * [StateSnapshot].
     */
    private val stateLock = ReentrantLock(true)

    /**
     * Only the StateStore is changed here; unlike identify or refreshState, no handleChanges task
     * is queued for the result.
     */
    override fun resetSession() = runLocked {
        stateStore.resetSession()
    }

    /**
     * An empty stored identity is reported as null, so callers never receive "".
     */
    override fun getIdentity(): String? = stateLock.withLock {
        stateStore.currentState.environment.identity.takeIf { it.isNotEmpty() }
    }

    override fun getUserId(): String? = stateLock.withLock {
        stateStore.currentState.environment.userId.takeIf { it.isNotEmpty() }
    }

    /**
     * Properties are sanitized inside the lock before they reach the store.
     */
    override fun addGlobalProperties(properties: Map<String, Any>) = runLocked {
        stateStore.addGlobalProperties(properties.toSanitizedProperties())
    }

    override fun removeGlobalProperty(name: String) = runLocked {
        stateStore.removeGlobalProperty(name)
    }

    override fun clearGlobalProperties() = runLocked {
        stateStore.clearGlobalProperties()
    }

    /**
     * Uses the current wall-clock time as the bridge's timestamp, whereas handleBridgeUpdate takes
     * a caller-supplied one.
     */
    override fun addRuntimeBridge(bridge: RuntimeBridge) {
        sourceManager.addRuntimeBridge(bridge, Date(), stateStore.currentState)
    }

    override fun updateJsSettings(
        heapJsSettings: CookieSettings,
        timestamp: Date
    ) {
        // The session is extended first, so the cookie is built from the post-update environment;
        // setCookie itself runs after the lock has been released.
        val environment: EnvironmentStateProtos.EnvironmentState = updateStateLocked(timestamp).environment
        jsSettingsSender.setCookie(heapJsSettings, environment, timestamp)
    }

    override fun stopRecording() {
        runLocked {
            // The queued handleChanges receives a Date taken when the task is built, not the time
            // the executor runs it.
            val stateUpdates = stateStore.stopRecording()
            val currentSources = sourceManager.getSources().toMap()
            val currentRuntimeBridges = sourceManager.getRuntimeBridges().toList()
            dataStoreExecutor.execute {
                handleChanges(
                    stateUpdates,
                    Date(),
                    currentSources,
                    currentRuntimeBridges
                )
            }
        }

        // Listener removal happens outside the lock and on every call, whatever flags the stop
        // produced.
        AppVisibilityTracker.removeListener(appVisibilityStateChangeListener)
        ActivityTracker.removeListener(currentActivityTrackerListener)
    }

    /**
     * Updates the session state under [stateLock], queues the resulting changes on the data store
     * executor and returns the new snapshot.
     */
    private fun updateStateLocked(timestamp: Date): StateSnapshot {
        stateLock.withLock {
            // handleChanges is queued with the caller's timestamp, not the time the executor runs
            // it.
            val stateUpdates = stateStore.extendSession(false, timestamp)
            // Capture values now so they are consistent with the state update.
            val currentSources = sourceManager.getSources().toMap()
            val currentRuntimeBridges = sourceManager.getRuntimeBridges().toList()
            dataStoreExecutor.execute {
                handleChanges(
                    stateUpdates,
                    timestamp,
                    currentSources,
                    currentRuntimeBridges
                )
            }
            // Returning from inside the inline withLock exits the function and releases the lock;
            // the caller may read this snapshot before the queued handleChanges has run.
            return stateUpdates.snapshot
        }
    }

    override fun fetchSessionId(timestamp: Date): String? {
        // Unlike getSessionId, this goes through updateStateLocked, so the id comes from the
        // snapshot after the session update; an empty id becomes null.
        return updateStateLocked(timestamp).environment.activeSession.id.takeIf { it.isNotEmpty() }
    }

    override fun getSessionId(timestamp: Date): String? {
        stateLock.withLock {
            // The stored session ends before the requested time.
            if (stateStore.currentState.environment.sessionExpirationTime < timestamp.time) {
                // Example: with an expiration of 5000 and a timestamp of 5001 this path logs and
                // returns null; with a timestamp of exactly 5000 the check fails and the stored id
                // is returned.
                HeapLogger.warn(
                    "Heap.getSessionId was called after the session expired and will return null. " +
                        "To get a valid session in this scenario, use fetchSessionId instead."
                )
                return null
            }

            // No session extension happens here; the stored id is read as is, and an empty id
            // becomes null.
            return stateStore.currentState.environment.activeSession.id.takeIf { it.isNotEmpty() }
        }
    }

    override fun startRecording(
        envId: String,
        options: Options,
        timestamp: Date
    ) {
        // runLocked returns Unit, so the update result leaves the lambda through this captured var
        // and is used after the lock is released.
        var updates: UpdateResults? = null
        runLocked {
            updates = stateStore.startRecording(envId, options, timestamp)
            val currentSources = sourceManager.getSources().toMap()
            val currentRuntimeBridges = sourceManager.getRuntimeBridges().toList()
            updates?.let {
                dataStoreExecutor.execute {
                    // The refresh happens only when recording actually started and the options ask
                    // for it; it runs before handleChanges in the same task, so the info values
                    // read there follow the refresh.
                    if (it.flags.recordingStarted && options.refreshInfo) {
                        infoBuilder.refresh()
                    }
                    handleChanges(it, timestamp, currentSources, currentRuntimeBridges)
                }
            }
        }

        // The upload coordinator is started outside the lock, and only when the recordingStarted
        // flag is set; a repeat call that does not set it skips this step.
        updates?.let {
            if (it.flags.recordingStarted) {
                uploadCoordinatorService.start(
                    envId,
                    dataUploaderServiceProvider.create(infoBuilder, options.uploaderOptions),
                    dataStoreUploaderOperations,
                    stateStore
                )
            }
        }

        // Listeners are added on every call, whether or not recording actually started.
        AppVisibilityTracker.addListener(appVisibilityStateChangeListener)
        ActivityTracker.addListener(currentActivityTrackerListener)
    }

    override fun identify(
        identity: String,
        timestamp: Date
    ) = runLocked {
        // The identity change and the capture of sources and bridges both happen under the lock,
        // so the queued task matches this update.
        val result: UpdateResults = stateStore.identify(identity, timestamp)
        val currentSources = sourceManager.getSources().toMap()
        val currentRuntimeBridges = sourceManager
            .getRuntimeBridges().toList()
        dataStoreExecutor.execute {
            handleChanges(
                result,
                timestamp,
                currentSources,
                currentRuntimeBridges
            )
        }
    }

    override fun refreshState(timestamp: Date) = runLocked {
        // Same pattern as identify: update under the lock, then defer persistence and callbacks to
        // the executor.
        val stateUpdate: UpdateResults = stateStore.refreshState(timestamp)
        val currentSources = sourceManager.getSources().toMap()
        val currentRuntimeBridges = sourceManager.getRuntimeBridges().toList()
        dataStoreExecutor.execute {
            handleChanges(
                stateUpdate,
                timestamp,
                currentSources,
                currentRuntimeBridges
            )
        }
    }

    override fun trackPageview(name: String) {
        // Pageview tracking is delegated to the source manager with the current snapshot and does
        // not take stateLock.
        sourceManager.trackPageview(name, stateStore.currentState)
    }

    override fun track(
        event: String,
        properties: Map<String, Any>,
        timestamp: Date,
        library: SourceLibrary?,
        pageviewSource: PageviewSource?
    ) = runLocked {
        // Properties are sanitized before the name checks, so they are converted even when the
        // call is then ignored.
        val propertyStrings = properties.toSanitizedProperties()
        if (event.isEmpty()) {
            HeapLogger.warn("Event name is empty. Ignoring call to Heap.track.")
            return@runLocked
        }
        // length counts UTF-16 code units: a 1024-character ASCII name passes and 1025 is
        // rejected, while a name holding emoji counts two units for each of them.
        if (event.length > 1024) {
            HeapLogger.warn(
                "Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track."
            )
            return@runLocked
        }
        // The session is extended before the EMPTY check, so this call happens even when the event
        // is then dropped.
        val stateUpdate: UpdateResults = stateStore.extendSession(true, timestamp)
        if (stateStore.currentState == StateSnapshot.EMPTY) {
            HeapLogger.warn("No current environment loaded. Event will not be tracked.")
            return@runLocked
        }
        // Everything below reads from this update's snapshot, so the queued message reflects the
        // state at call time even if later calls change the store.
        val snapshot: StateSnapshot = stateUpdate.snapshot
        val stateProto: EnvironmentStateProtos.EnvironmentState = snapshot.environment
        val sessionInfo: TrackProtos.SessionInfo = stateProto.activeSession
        val librarySource: CommonProtos.LibraryInfo? = library?.libraryInfo
        // The calling thread blocks, still holding stateLock, until the pageview is resolved; only
        // then is anything queued.
        val pageview: TrackProtos.PageviewInfo = runBlocking {
            PageviewResolver.resolvePageview(
                snapshot,
                sourceManager,
                pageviewSource,
                library?.name,
                timestamp
            )
        }
        val currentSources = sourceManager.getSources().toMap()
        val currentRuntimeBridges = sourceManager.getRuntimeBridges().toList()
        // handleChanges runs first in the same task, so any user or session records and session
        // messages from this update are written before the custom event.
        dataStoreExecutor.execute {
            handleChanges(
                stateUpdate,
                timestamp,
                currentSources,
                currentRuntimeBridges
            )
            // Build the track message.
            val trackMessage: TrackProtos.Message.Builder = TrackProtos.Message.newBuilder()
                .setId(IdGenerator.generate())
                .setEnvId(stateProto.envId)
                .setUserId(stateProto.userId)
                .setTime(
                    Timestamp.newBuilder().fromDate(timestamp)
                )
                .setBaseLibrary(infoBuilder.baseLibraryInfo)
                .setApplication(infoBuilder.applicationInfo)
                .setDevice(infoBuilder.deviceInfo)
            // The source library is set only when a library was passed; otherwise the field keeps
            // its default.
            librarySource?.let {
                trackMessage.setSourceLibrary(it)
            }
            // Message-level properties come from the environment's property map, while the event's
            // own properties come from the caller's sanitized map.
            trackMessage.setSessionInfo(stateProto.activeSession)
                .setPageviewInfo(pageview)
                .putAllProperties(
                    stateProto.propertiesMap.toProtoValueMap()
                )
            // The visibility state is read when the executor runs this task, not when track was
            // called.
            val eventEnvelope: TrackProtos.Event.Builder = TrackProtos.Event.newBuilder()
                .setAppVisibilityState(AppVisibilityTracker.currentState.toProto())
            val customEnvelope: TrackProtos.Event.Custom.Builder = TrackProtos.Event.Custom.newBuilder()
                .setName(event)
                .putAllProperties(propertyStrings.toProtoValueMap())
            eventEnvelope.setCustom(customEnvelope.build())
            trackMessage.setEvent(eventEnvelope.build())
            val messageProto: TrackProtos.Message = trackMessage.build()
            // The message is stored under the environment, user and session ids taken from the
            // snapshot captured at call time.
            dataStoreSdkOperations.insertMessage(
                stateProto.envId,
                stateProto.userId,
                sessionInfo.id,
                timestamp,
                messageProto
            )
            HeapLogger.trace { "Committed custom event message:\n $messageProto" }
        }
    }

    override fun addUserProperties(properties: Map<String, Any>) = runLocked {
        // This check runs before sanitizing, and the method never extends the session.
        if (stateStore.currentState == StateSnapshot.EMPTY) {
            HeapLogger.warn("No current environment loaded. User properties will not be added.")
            return@runLocked
        }
        val sanitizedProperties = properties.toSanitizedProperties()
        // The snapshot is captured under the lock so the deferred writes use the env and user ids
        // in effect at call time.
        val currentState: StateSnapshot = stateStore.currentState
        dataStoreExecutor.execute {
            // Each pair is a separate write; an empty map queues a task that writes nothing.
            for ((key, value) in sanitizedProperties) {
                dataStoreSdkOperations.setUserProperty(
                    currentState.environment.envId,
                    currentState.environment.userId,
                    key,
                    value
                )
            }
        }
    }

    /** Runs [runnable] while holding [stateLock]. */
    private fun runLocked(runnable: () -> Unit) {
        // withLock releases the lock in a finally block, so an exception from runnable still
        // unlocks it.
        stateLock.withLock {
            runnable()
        }
    }

    /**
     * Applies one update's flags in a fixed order: stop callbacks, user creation, identity, start
     * callbacks, session creation with its pageview message and session callbacks, the
     * last-pageview message, the version-change message, pruning, then cookie sync. Each block
     * runs only when its flag is set, so an update with no flags does nothing. Every call in this
     * class runs it on the data store executor and omits sourceLibrary, so those calls get the
     * default LibraryInfo in the last-pageview message.
     */
    fun handleChanges(
        updateResults: UpdateResults,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        sourceLibrary: SourceLibrary? = null
    ) {
        // Get all of the update flags and the snapshot of state.
        val updates: UpdateFlags = updateResults.flags
        val state: StateSnapshot = updateResults.snapshot
        val sessionInfo: TrackProtos.SessionInfo = state.environment.activeSession
        // pageview is the snapshot's current pageview, used for the session-start and
        // version-change messages; lastViewablePageview is used only for the last-pageview
        // message.
        val pageview: TrackProtos.PageviewInfo = state.pageviewInfo
        val lastViewablePageview: TrackProtos.PageviewInfo = state.lastPageviewInfo

        // Perform all persistence operations.
        // Execute stopRecording on the interfaces before persisting to disk if necessary.
        if (updates.recordingStopped && !updates.recordingStarted) {
            // Stop callbacks run only on a pure stop: if one update sets both recordingStopped and
            // recordingStarted, this block is skipped and only the start block runs. Each source
            // is awaited in turn with runBlocking, so they complete sequentially on this thread.
            currentSources.forEach { (sourceId, source) ->
                runBlocking { source.onStopRecording() }
                HeapLogger.debug("Source $sourceId has completed all work related to stopRecording.")
            }
            currentRuntimeBridges.forEach {
                runBlocking { it.onStopRecording() }
                HeapLogger.debug("Bridge of type ${it::class.java.simpleName} has completed all work related to stopRecording.")
            }
        }

        // An empty identity is passed as null when creating the user.
        if (updates.userCreated) {
            dataStoreSdkOperations.createUser(
                state.environment.envId,
                state.environment.userId,
                state.environment.identity.takeIf { it.isNotEmpty() },
                timestamp
            )
        }

        // Runs after createUser, so in an update that sets both flags the user is written before
        // its identity.
        if (updates.identityChanged) {
            dataStoreSdkOperations.setIdentity(
                state.environment.envId,
                state.environment.userId,
                state.environment.identity
            )
        }

        // Runs after the user and identity writes and before the session block, so in one update
        // sources receive onStartRecording before onSessionStart.
        if (updates.recordingStarted) {
            currentSources.forEach { (sourceId, source) ->
                runBlocking { source.onStartRecording(state.options) }
                HeapLogger.debug("Source $sourceId has completed all work related to startRecording")
            }

            currentRuntimeBridges.forEach {
                runBlocking { it.onStartRecording(state.options) }
                HeapLogger.debug("Bridge of type ${it::class.java.simpleName} has completed all work related to startRecording.")
            }
        }

        if (updates.sessionCreated) {
            // The session record is created before the session's pageview message is inserted
            // under its id.
            dataStoreSdkOperations.createSession(
                state.environment,
                state.environment.userId,
                sessionInfo.id,
                timestamp,
                sessionInfo
            )

            // The message id is the pageview's own id; no event is set, and the empty pageview
            // field marks it as a pageview message rather than a custom event.
            dataStoreSdkOperations.insertMessage(
                state.environment.envId,
                state.environment.userId,
                sessionInfo.id,
                timestamp,
                TrackProtos.Message.newBuilder()
                    .setId(pageview.id)
                    .setEnvId(state.environment.envId)
                    .setUserId(state.environment.userId)
                    .setTime(
                        Timestamp.newBuilder().fromDate(timestamp)
                    )
                    .setBaseLibrary(infoBuilder.baseLibraryInfo)
                    .setApplication(infoBuilder.applicationInfo)
                    .setDevice(infoBuilder.deviceInfo)
                    .setSessionInfo(sessionInfo)
                    .setPageviewInfo(pageview)
                    .putAllProperties(
                        state.environment.propertiesMap.toProtoValueMap()
                    )
                    .setPageview(Empty.getDefaultInstance())
                    .build()
            )

            // For each source, onSessionStart and then onActivityForegrounded (only when there is
            // a current activity) run inside a single runBlocking, so both finish before the next
            // source starts.
            currentSources.forEach { (sourceId, source) ->
                runBlocking {
                    source.onSessionStart(
                        sessionInfo.id,
                        timestamp,
                        AppVisibilityTracker.isAppForegrounded
                    )
                    HeapLogger.debug("Source $sourceId has completed all work related to session initialization.")
                    ActivityTracker.currentActivity?.let {
                        source.onActivityForegrounded(it, timestamp)
                    }
                }
            }

            // Bridges are notified only after every source has finished its session callbacks.
            currentRuntimeBridges.forEach { bridge ->
                runBlocking {
                    bridge.onSessionStart(
                        sessionInfo.id,
                        timestamp,
                        AppVisibilityTracker.isAppForegrounded
                    )
                    ActivityTracker.currentActivity?.let {
                        bridge.onActivityForegrounded(it, timestamp)
                    }
                }
            }
        }

        // When no sourceLibrary is passed, the message gets the default LibraryInfo instance
        // rather than an unset field.
        if (updates.lastPageviewChanged) {
            dataStoreSdkOperations.insertMessage(
                state.environment.envId,
                state.environment.userId,
                sessionInfo.id,
                timestamp,
                TrackProtos.Message.newBuilder()
                    .setId(lastViewablePageview.id)
                    .setEnvId(state.environment.envId)
                    .setUserId(state.environment.userId)
                    .setTime(
                        Timestamp.newBuilder().fromDate(timestamp)
                    )
                    .setBaseLibrary(infoBuilder.baseLibraryInfo)
                    .setApplication(infoBuilder.applicationInfo)
                    .setDevice(infoBuilder.deviceInfo)
                    .setSourceLibrary(
                        sourceLibrary?.libraryInfo ?: CommonProtos.LibraryInfo.getDefaultInstance()
                    )
                    .setSessionInfo(sessionInfo)
                    .setPageviewInfo(lastViewablePageview)
                    .putAllProperties(
                        state.environment.propertiesMap.toProtoValueMap()
                    )
                    .setPageview(Empty.getDefaultInstance())
                    .build()
            )
        }

        if (updates.versionChanged) {
            // A version-change message gets a freshly generated id and is tied to the current
            // pageview.
            dataStoreSdkOperations.insertMessage(
                state.environment.envId,
                state.environment.userId,
                sessionInfo.id,
                timestamp,
                TrackProtos.Message.newBuilder()
                    .setId(IdGenerator.generate())
                    .setEnvId(state.environment.envId)
                    .setUserId(state.environment.userId)
                    .setTime(
                        Timestamp.newBuilder().fromDate(timestamp)
                    )
                    .setBaseLibrary(infoBuilder.baseLibraryInfo)
                    .setApplication(infoBuilder.applicationInfo)
                    .setDevice(infoBuilder.deviceInfo)
                    .setSessionInfo(sessionInfo)
                    .setPageviewInfo(pageview)
                    .putAllProperties(
                        state.environment.propertiesMap.toProtoValueMap()
                    )
                    .setEvent(
                        TrackProtos.Event.newBuilder()
                            .setAppVisibilityState(AppVisibilityTracker.currentState.toProto())
                            .setVersionChange(
                                TrackProtos.VersionChange.newBuilder()
                                    .let {
                                        // The let returns the builder in both branches, so the
                                        // previous version is set only when one is known and the
                                        // chain continues either way.
                                        val previousVersion = updates.previousApplication
                                        if (previousVersion != null) {
                                            it.setPreviousVersion(previousVersion)
                                        } else {
                                            it
                                        }
                                    }
                                    .setCurrentVersion(infoBuilder.applicationInfo)
                                    .build()
                            )
                            .build()
                    )
                    .build()
            )
        }

        // Pruning runs after all messages for this update are written. Example: for a timestamp T
        // both cutoffs are T minus 518,400,000 ms, which is 6 × 86,400,000 ms, and both arguments
        // carry that same value.
        if (updates.recordingStarted) {
            // Prune stored data with a cutoff six days before the timestamp.
            dataStorePruneService.prune(
                state.environment.envId,
                state.environment.userId,
                sessionInfo.id,
                timestamp.plusMillis(-518400000L),
                timestamp.plusMillis(-518400000L)
            )
        }

        // Update backing store for web session.
        if (updates.sessionCreated || updates.identityChanged) {
            // Cookie sync runs last, once the session and identity writes above have been made.
            jsSettingsSender
                .syncAllCookies(state.environment, timestamp)
        }
    }

    override fun setSourceActive(
        source: Source,
        active: Boolean,
        timestamp: Date
    ) {
        // Activation adds the source with the current snapshot; deactivation removes it by name,
        // so two sources sharing a name cannot be removed separately.
        if (active) {
            sourceManager.addSource(source, false, timestamp, stateStore.currentState)
        } else {
            sourceManager.removeSource(source.name, stateStore.currentState)
        }
    }

    /**
     * Only the StateStore is changed; nothing is queued on the executor.
     */
    override fun unloadEnvironment(name: String) = runLocked {
        stateStore.unloadEnvironment(name)
    }

    override fun handleBridgeUpdate(bridge: RuntimeBridge, timestamp: Date) {
        // Same registration as addRuntimeBridge, but with the caller's timestamp instead of the
        // current time.
        sourceManager.addRuntimeBridge(bridge, timestamp, stateStore.currentState)
    }

    /**
     * Runs on whatever thread the tracker calls it from and does not take stateLock; one timestamp
     * is taken per change and shared by every callback.
     */
    private inner class AppVisibilityListener : AppVisibilityCallback {
        override fun onAppVisibilityStateChange(state: AppVisibilityTracker.State) {
            val timestamp = Date()

            // Sources are copied to a list of values, so the loops below iterate a fixed
            // collection.
            val currentSources = sourceManager.getSources().map { it.value }
            val currentRuntimeBridges = sourceManager.getRuntimeBridges()

            // Sources are notified before bridges, each awaited in turn; any other state value is
            // only logged.
            when (state) {
                AppVisibilityTracker.State.VISIBILITY_STATE_APP_FOREGROUND -> {
                    currentSources.forEach {
                        runBlocking { it.onApplicationForegrounded(timestamp) }
                    }
                    currentRuntimeBridges.forEach {
                        runBlocking { it.onApplicationForegrounded(timestamp) }
                    }
                }
                AppVisibilityTracker.State.VISIBILITY_STATE_APP_BACKGROUND -> {
                    currentSources.forEach {
                        runBlocking { it.onApplicationBackgrounded(timestamp) }
                    }
                    currentRuntimeBridges.forEach {
                        runBlocking { it.onApplicationBackgrounded(timestamp) }
                    }
                }
                else -> HeapLogger.debug("SDK encountered an unknown app state.")
            }
        }
    }

    /**
     * Forwards each activity change to every source, then every bridge, awaiting each one in turn
     * with a single shared timestamp.
     */
    private inner class ActivityTrackerListener : ActivityTracker.ActivityCallback {
        override fun onActivityUpdated(activity: TrackedActivity) {
            val currentSources = sourceManager.getSources().map { it.value }
            val currentRuntimeBridges = sourceManager.getRuntimeBridges()

            val timestamp = Date()
            currentSources.forEach {
                runBlocking { it.onActivityForegrounded(activity, timestamp) }
            }
            currentRuntimeBridges.forEach {
                runBlocking { it.onActivityForegrounded(activity, timestamp) }
            }
        }
    }
}
