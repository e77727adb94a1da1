/*
 * Tests how SourceManager keeps sources and runtime bridges and how PageviewResolver picks a
 * pageview. The order is a given source, then a named one, then the default source that last
 * tracked a pageview, and otherwise the snapshot's own pageviews. TestSource logs each lifecycle
 * call it gets and answers activePageview with its own name as id, so an id shows which source
 * answered. The last test drives the Heap facade against a local CollectionServer, then stops
 * recording and clears Heap.api so later tests do not inherit the singleton.
 */
package source

import android.app.Activity
import contract.TrackedActivity
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.plugin.contract.Source
import io.heap.core.collector.CollectionServer
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.PageviewInfo
import kotlinx.coroutines.runBlocking
import lifecycle.AppVisibilityTracker
import model.StateSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pageviews.PageviewResolver
import plugin.PageviewSource
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SourceManagerTest {
    private class TestSource(override val name: String) : Source, PageviewSource {
        val calls = mutableListOf<String>()
        override suspend fun onStartRecording(options: Options) { calls += "start" }
        override suspend fun onStopRecording() { calls += "stop" }
        override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) { calls += "session" }
        override suspend fun onActivityForegrounded(activity: TrackedActivity, timestamp: Date) { calls += "activity" }
        override suspend fun onApplicationForegrounded(timestamp: Date) { calls += "foreground" }
        /**
         * Not logged, so the expected call lists never depend on whether a background call
         * arrives.
         */
        override suspend fun onApplicationBackgrounded(timestamp: Date) {}
        override suspend fun activePageview(sessionId: String, timestamp: Date) = PageviewInfo.newBuilder().setId(name).build()
    }

    private fun pageview(id: String) = PageviewInfo.newBuilder().setId(id).build()

    @Test
    fun pageviewsComeFromTheGivenNamedOrDefaultSourceBeforeTheSnapshot() {
        val manager = SourceManager()
        // A snapshot with an environment, whose pageviewInfo is the session pageview used when no
        // source answers.
        val recording = StateSnapshot.EMPTY.copy(
            environment = EnvironmentState.newBuilder().setEnvId("e").build(),
            pageviewInfo = pageview("session")
        )
        val resolve = { snapshot: StateSnapshot, given: PageviewSource?, name: String? ->
            runBlocking { PageviewResolver.resolvePageview(snapshot, manager, given, name, Date()) }.id
        }
        val a = TestSource("a")
        // Added while recording, so a hears onStartRecording at once, as the next assertion but
        // one checks; b is only there to be found by name.
        manager.addSource(a, false, Date(), recording)
        manager.addSource(TestSource("b"), false, Date(), recording)
        assertEquals(listOf("start"), a.calls)
        // No source has tracked a pageview yet, so the snapshot's session pageview is the answer.
        assertEquals("session", resolve(recording, null, null))
        // A name no source has finds nothing, and the answer is the snapshot's lastPageviewInfo.
        assertEquals("last", resolve(recording.copy(lastPageviewInfo = pageview("last")), null, "unknown"))

        // Tracking against the empty snapshot makes no default source, as the next assertion
        // shows.
        manager.trackPageview("a", StateSnapshot.EMPTY)
        assertEquals("session", resolve(recording, null, null))
        // Tracking against the recording snapshot makes a the default, so unnamed lookups now ask
        // a.
        manager.trackPageview("a", recording)
        assertEquals("a", resolve(recording, null, null))
        assertEquals("b", resolve(recording, null, "b"))
        // A source passed in directly beats the name b.
        assertEquals("given", resolve(recording, TestSource("given"), "b"))
    }

    /**
     * Made in its own function so the test method keeps no strong local reference to the bridge;
     * only the manager's hold and the WeakReference remain.
     */
    private fun addDroppedBridge(manager: SourceManager) =
        WeakReference(TestSource("bridge").also { manager.addRuntimeBridge(it, Date(), StateSnapshot.EMPTY) })

    @Test
    fun runtimeBridgesThatTheAppDropsAreNotKept() {
        val manager = SourceManager()
        val bridge = addDroppedBridge(manager)
        // System.gc is only a request, so it is retried up to 50 times with 20 ms pauses, about
        // one second at most.
        repeat(50) { if (bridge.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull(bridge.get())
        // The bridge was collected while registered, so the manager holds bridges weakly and drops
        // them from its list.
        assertTrue(manager.getRuntimeBridges().isEmpty())
    }

    @Test
    fun activeSourcesHearOfRecordingAndTheForegroundActivity() {
        CollectionServer().use { server ->
            Heap.startRecording(RuntimeEnvironment.getApplication(), "env1", Options(baseUri = URI(server.url)))
            val api = Heap.api!!
            val source = TestSource("s")
            // Activated after recording started, so the source first hears start.
            api.setSourceActive(source, true, Date())
            // Resuming an activity foregrounds the app; the source hears foreground, then the
            // activity.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            assertTrue(AppVisibilityTracker.isAppForegrounded)
            // Deactivating sends stop, and the activity's later pause, stop and destroy no longer
            // reach the source.
            api.setSourceActive(source, false, Date())
            activity.pause().stop().destroy()
            assertEquals(listOf("start", "foreground", "activity", "stop"), source.calls)
            Heap.stopRecording()
            Heap.api = null
        }
    }
}
