/*
 * Tests StateStore, which holds the current StateSnapshot for a recording and reports with
 * UpdateFlags what each call changed. Each test gets a new store over the Robolectric
 * application's StateStoreService and InfoBuilder. Times are offsets from t0, so session expiry
 * can be checked to the millisecond.
 */
package store

import datastore.InfoBuilder
import datastore.StateStoreService
import io.heap.core.Options
import model.StateSnapshot
import model.UpdateFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StateStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = StateStore(StateStoreService(app), InfoBuilder(app))
    private val t0 = Date(1_000_000)
    private val nothing = UpdateFlags()

    private fun at(millis: Long) = Date(t0.time + millis)

    @Test
    fun startRecordingRestartsOnlyForAnotherEnvironmentOrOptions() {
        val first = store.startRecording("a", Options(), t0).flags
        // A first start also creates a user and reports a version change.
        assertEquals(UpdateFlags(recordingStarted = true, userCreated = true, versionChanged = true), first)
        // The same environment and options again change nothing.
        assertEquals(nothing, store.startRecording("a", Options(), t0).flags)
        // Other options restart within one call: stopped and started together.
        assertEquals(UpdateFlags(recordingStarted = true, recordingStopped = true), store.startRecording("a", Options(uploadInterval = 1.0), t0).flags)
        val userOfA = store.currentState.environment.userId
        // Starting b and then stopping empties the state. Restarting a still gives a's earlier
        // user id, so the id is kept per environment past stopRecording.
        store.startRecording("b", Options(), t0)
        store.stopRecording()
        assertEquals(StateSnapshot.EMPTY, store.currentState)
        assertEquals(UpdateFlags(recordingStarted = true), store.startRecording("a", Options(), t0).flags)
        assertEquals(userOfA, store.currentState.environment.userId)
    }

    @Test
    fun sessionsLastFiveMinutesAfterTheLastExtension() {
        store.startRecording("a", Options(startSessionImmediately = true), t0)
        val session = store.currentState.environment.activeSession.id
        // Extending at 200 s moves expiry to 500 s, five minutes later. False leaves
        // lastTimeActiveMs at 0, while true, as the next assertion shows, stores the time.
        val extended = store.extendSession(false, at(200_000))
        assertEquals(nothing, extended.flags)
        assertEquals(at(500_000).time, extended.snapshot.environment.sessionExpirationTime)
        assertEquals(0, extended.snapshot.environment.lastTimeActiveMs)
        assertEquals(at(250_000).time, store.extendSession(true, at(250_000)).snapshot.environment.lastTimeActiveMs)

        // The extension at 250 s set expiry to 550 s. Refreshing exactly at expiry keeps the
        // session, and one millisecond later gives a new session and a new pageview.
        assertEquals(nothing, store.refreshState(at(550_000)).flags)
        val refreshed = store.refreshState(at(550_001))
        assertEquals(UpdateFlags(sessionCreated = true), refreshed.flags)
        assertNotEquals(session, refreshed.snapshot.environment.activeSession.id)
        assertNotEquals(extended.snapshot.pageviewInfo, refreshed.snapshot.pageviewInfo)
    }

    @Test
    fun identityRules() {
        store.startRecording("a", Options(startSessionImmediately = true), t0)
        val anonymous = store.currentState.environment.userId
        // The first identify of an anonymous user sets the identity but keeps the user id.
        assertEquals(UpdateFlags(identityChanged = true), store.identify("ann", t0).flags)
        assertEquals(nothing, store.identify("ann", t0).flags)
        assertEquals(anonymous, store.currentState.environment.userId)
        // A different identity brings a new user and a new session.
        assertEquals(UpdateFlags(userCreated = true, identityChanged = true, sessionCreated = true), store.identify("ben", t0).flags)

        // Reset clears the identity to "", and the next extension creates a new user and session;
        // after that, extending changes nothing.
        store.resetSession()
        assertEquals("", store.currentState.environment.identity)
        assertEquals(UpdateFlags(userCreated = true, sessionCreated = true), store.extendSession(true, t0).flags)
        assertEquals(nothing, store.extendSession(true, t0).flags)
    }

    @Test
    fun propertiesAndUnloading() {
        store.startRecording("a", Options(), t0)
        store.addGlobalProperties(mapOf("x" to "1", "y" to "2"))
        store.removeGlobalProperty("x")
        assertEquals(mapOf("y" to "2"), store.currentState.environment.propertiesMap)
        store.clearGlobalProperties()
        assertEquals(emptyMap<String, String>(), store.currentState.environment.propertiesMap)
        // An env id other than the current one is ignored. Unloading the current one empties the
        // state, and extendSession then does nothing.
        store.unloadEnvironment("b")
        assertEquals("a", store.currentState.environment.envId)
        store.unloadEnvironment("a")
        assertEquals(StateSnapshot.EMPTY, store.currentState)
        assertEquals(nothing, store.extendSession(true, t0).flags)
    }
}
