/*
 * Owns the in-memory recording state of one environment at a time and applies the session rules. A
 * session stays alive until five minutes after its last extension, and a missing or expired
 * session is replaced with a new id and a new pageview. stopRecording and unloadEnvironment only
 * reset memory and save nothing. A call that changes nothing, or that comes while nothing records,
 * returns the current state with empty flags.
 */
package store

import datastore.InfoBuilder
import datastore.StateStoreService
import io.heap.core.Options
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import io.heap.core.common.proto.TrackProtos.SessionInfo
import model.StateSnapshot
import model.UpdateFlags
import model.UpdateResults
import util.IdGenerator
import java.util.Date

/**
 * Holds the recording state and applies the session rules to it. Every change is saved through
 * [stateStoreService]; each operation returns the snapshot after it with what it did.
 */
class StateStore(
    private val stateStoreService: StateStoreService,
    private val infoBuilder: InfoBuilder
) {
    /**
     * Volatile, so other threads such as the upload scheduler see each new snapshot once it is
     * assigned.
     */
    @Volatile
    var currentState: StateSnapshot = StateSnapshot.EMPTY
        private set

    /** Set by resetSession: the new user's row is created along with its first session. */
    private var userPendingCreation = false

    /**
     * A getter, so it reflects currentState at the moment of each call.
     */
    private val unchanged
        get() = UpdateResults(currentState, UpdateFlags())

    /**
     * Recording means the state differs from EMPTY; stopRecording and unloadEnvironment set it
     * back.
     */
    private val recording
        get() = currentState != StateSnapshot.EMPTY

    fun startRecording(envId: String, options: Options, timestamp: Date): UpdateResults {
        // A repeat start with the same env id and equal options is a no-op; a different env id or
        // different options restart from the saved state.
        if (recording && currentState.environment.envId == envId && currentState.options == options) return unchanged
        // Null for an environment never saved, which then gets a fresh user id and reports
        // userCreated.
        val saved = stateStoreService.load(envId)
        val application = infoBuilder.applicationInfo
        // Stays null when there is no save, or when the save holds no version.
        val previous = saved?.takeIf { it.hasLastObservedVersion() }?.lastObservedVersion
        // A saved state keeps its user, identity, session and properties; only the last observed
        // version is overwritten with the current app.
        val environment = (saved?.toBuilder() ?: EnvironmentState.newBuilder().setEnvId(envId).setUserId(IdGenerator.generate()))
            .setLastObservedVersion(application)
            .build()
        // A saved version 2.0 under a current 2.1 gives versionChanged true and
        // previousApplication 2.0. A first start has previous null, so it also counts as changed
        // but has no previous application.
        val versionChanged = previous != application
        // recordingStopped is true when something was already recording; that state is replaced
        // here without a separate stop.
        val flags = UpdateFlags(
            recordingStarted = true,
            recordingStopped = recording,
            userCreated = saved == null,
            versionChanged = versionChanged,
            previousApplication = previous.takeIf { versionChanged }
        )
        // Pageviews start as defaults; extended creates a pageview only when it creates a session.
        val snapshot = StateSnapshot(environment, options, PageviewInfo.getDefaultInstance(), PageviewInfo.getDefaultInstance())
        // With startSessionImmediately, a saved live session is reused or a new one is opened now;
        // otherwise the first extendSession or refreshState creates it.
        return commit(
            if (options.startSessionImmediately) extended(snapshot, flags, false, timestamp) else UpdateResults(snapshot, flags)
        )
    }

    fun stopRecording(): UpdateResults {
        if (!recording) return unchanged
        // Nothing is saved here; the last commit already stored the environment.
        currentState = StateSnapshot.EMPTY
        return UpdateResults(currentState, UpdateFlags(recordingStopped = true))
    }

    /**
     * Pushes the expiry forward whether or not the call comes from a user action; only a user
     * action updates lastTimeActiveMs.
     */
    fun extendSession(isUserAction: Boolean, timestamp: Date): UpdateResults {
        if (!recording) return unchanged
        return commit(extended(currentState, UpdateFlags(), isUserAction, timestamp))
    }

    fun identify(identity: String, timestamp: Date): UpdateResults {
        val environment = currentState.environment
        // Identifying with the current identity changes nothing.
        if (!recording || environment.identity == identity) return unchanged
        // An anonymous user just takes the identity, keeping its user id and session.
        if (environment.identity.isEmpty()) {
            return commit(
                UpdateResults(
                    currentState.copy(environment = environment.toBuilder().setIdentity(identity).build()),
                    UpdateFlags(identityChanged = true)
                )
            )
        }
        // Cleared because this new user reports userCreated right here, so a later session must
        // not report it again.
        userPendingCreation = false
        // Moving from one identity to another starts a new user with a fresh id and no session, so
        // extended always creates a session for it.
        val newUser = currentState.copy(environment = newUser(environment).setIdentity(identity).build())
        return commit(extended(newUser, UpdateFlags(userCreated = true, identityChanged = true), false, timestamp))
    }

    fun resetSession(): UpdateResults {
        if (!recording) return unchanged
        // Until a session is created, no flags are reported; the next extended that creates one
        // also reports userCreated.
        userPendingCreation = true
        return commit(
            UpdateResults(
                currentState.copy(
                    environment = newUser(currentState.environment).build(),
                    pageviewInfo = PageviewInfo.getDefaultInstance(),
                    lastPageviewInfo = PageviewInfo.getDefaultInstance()
                ),
                UpdateFlags()
            )
        )
    }

    fun refreshState(timestamp: Date): UpdateResults {
        // Only a missing or expired session causes a change; a live session keeps its expiry.
        if (!recording || !isExpired(currentState.environment, timestamp)) return unchanged
        return commit(extended(currentState, UpdateFlags(), false, timestamp))
    }

    fun addGlobalProperties(properties: Map<String, String>) = changeProperties { it.putAllProperties(properties) }

    fun removeGlobalProperty(name: String) = changeProperties { it.removeProperties(name) }

    fun clearGlobalProperties() = changeProperties { it.clearProperties() }

    /**
     * Forgets the in-memory state only if it belongs to envId, and saves nothing; the returned
     * snapshot is EMPTY, since unchanged reads currentState after the reset.
     */
    fun unloadEnvironment(envId: String): UpdateResults {
        if (!recording || currentState.environment.envId != envId) return unchanged
        currentState = StateSnapshot.EMPTY
        return unchanged
    }

    /**
     * Shared path for global property edits: a no-op when not recording, otherwise it edits a copy
     * of the environment and commits it.
     */
    private fun changeProperties(change: (EnvironmentState.Builder) -> Unit): UpdateResults {
        if (!recording) return unchanged
        val environment = currentState.environment.toBuilder().also(change).build()
        return commit(UpdateResults(currentState.copy(environment = environment), UpdateFlags()))
    }

    /** A new anonymous user of the same environment, with no session. */
    private fun newUser(environment: EnvironmentState) = environment.toBuilder()
        .setUserId(IdGenerator.generate())
        .clearIdentity()
        .clearActiveSession()
        .setSessionExpirationTime(0)

    /**
     * No session, or an expiry earlier than timestamp, counts as expired; an expiry of 1000 is
     * still live at time 1000 and expired at 1001.
     */
    private fun isExpired(environment: EnvironmentState, timestamp: Date) =
        !environment.hasActiveSession() || environment.sessionExpirationTime < timestamp.time

    /**
     * Replaces a missing or expired session, then lets the session run until five minutes after
     * [timestamp]; a user action also marks the user active at [timestamp].
     */
    private fun extended(snapshot: StateSnapshot, flags: UpdateFlags, isUserAction: Boolean, timestamp: Date): UpdateResults {
        val environment = snapshot.environment.toBuilder()
        var pageview = snapshot.pageviewInfo
        var updatedFlags = flags
        // Checked against the incoming snapshot, before any change made in this call.
        if (isExpired(snapshot.environment, timestamp)) {
            environment.activeSession = SessionInfo.newBuilder().setId(IdGenerator.generate()).build()
            pageview = PageviewInfo.newBuilder().setId(IdGenerator.generate()).build()
            // Folds in a user made by resetSession, then clears the flag so that only one session
            // reports it.
            updatedFlags = flags.copy(sessionCreated = true, userCreated = flags.userCreated || userPendingCreation)
            userPendingCreation = false
        }
        // A timestamp of 1,000,000 ms gives an expiry of 1,300,000 ms; the expiry moves even when
        // the session was not replaced.
        environment.sessionExpirationTime = timestamp.time + SESSION_LENGTH_MS
        if (isUserAction) environment.lastTimeActiveMs = timestamp.time
        return UpdateResults(snapshot.copy(environment = environment.build(), pageviewInfo = pageview), updatedFlags)
    }

    private fun commit(results: UpdateResults): UpdateResults {
        currentState = results.snapshot
        // Saved on every commit, so the file always holds the last committed environment.
        stateStoreService.save(results.snapshot.environment)
        return results
    }

    private companion object {
        /**
         * Five minutes in milliseconds.
         */
        const val SESSION_LENGTH_MS = 300_000L
    }
}
