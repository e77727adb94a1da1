/*
 * Drives HeapBridgeSupport the way a Dart caller would, by method name and argument map, under
 * Robolectric, with a local CollectionServer as the upload target. Writes happen off the calling
 * thread, so database checks read the heap.db SQLite file inside eventually, which idles the main
 * looper and retries until they pass. Each test covers one group of bridge methods: starting and
 * stopping, tracking, uploads, identity, sessions, properties, logging, unknown names, web cookies
 * and startup cleanup. tearDown resets the global Heap state, the server and the log level so that
 * tests don't leak into each other.
 */
package bridge

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import cookie.CookieSettings
import datastore.DataStoreSdk
import datastore.HeapDatabase
import datastore.StateStoreService
import io.heap.core.Heap
import io.heap.core.collector.CollectionServer
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos
import logging.HeapLogger
import logging.LogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HeapBridgeSupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bridge = HeapBridgeSupport(app)
    /**
     * A local collection server; its url is the default upload target, and received holds the
     * batches it got.
     */
    private val server = CollectionServer()
    /** Opened without creating, so the app's own HeapDatabase makes the tables. */
    private val db: SQLiteDatabase by lazy {
        // Opened read-only, so these checks never change what the SDK writes.
        SQLiteDatabase.openDatabase(app.getDatabasePath("heap.db").path, null, SQLiteDatabase.OPEN_READONLY)
    }

    @After
    fun tearDown() {
        // Heap state is global, as the assignment to Heap.api shows, so each test clears it; the
        // log level goes back to INFO for the next test.
        Heap.stopRecording()
        Heap.api = null
        server.close()
        HeapLogger.logLevel = LogLevel.INFO
    }

    private fun call(method: String, vararg arguments: Pair<String, Any?>): Any? =
        @Suppress("UNCHECKED_CAST") bridge.invokeMethod(method, mapOf(*arguments) as Map<Any, Any>)

    /**
     * A 60-second interval keeps uploads out of a test by default; immediately starts a session at
     * once.
     */
    private fun start(baseUrl: String = server.url, interval: Double = 60.0, immediately: Boolean = true) = call(
        "startRecording", "environmentId" to "env1",
        "options" to mapOf("baseUrl" to baseUrl, "uploadInterval" to interval, "startSessionImmediately" to immediately)
    )

    private fun eventually(check: () -> Unit) {
        // Retries for up to 15 seconds, 50 ms apart, and returns on the first pass. Only
        // AssertionError and SQLException, such as a table not yet made, are retried; anything
        // else is thrown at once.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            try {
                // Idling the main looper first runs any work posted to the main thread before each
                // check.
                shadowOf(Looper.getMainLooper()).idle()
                return check()
            } catch (e: Throwable) {
                if (e !is AssertionError && e !is SQLException) throw e
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(50)
            }
        }
    }

    private fun rows(sql: String, vararg args: String): List<List<String?>> = db.rawQuery(sql, args).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
    }

    private fun messages() = db.rawQuery("SELECT payload FROM messages ORDER BY id", null).use { c ->
        generateSequence { if (c.moveToNext()) TrackProtos.Message.parseFrom(c.getBlob(0)) else null }.toList()
    }

    private fun customEvents() = messages().filter { it.event.hasCustom() }

    @Test
    fun startAndStopRecording() {
        // A missing or empty environment id, or options that aren't a map, are rejected; an
        // uploadInterval that isn't a number is not.
        assertThrows(HeapBridgeException::class.java) { call("startRecording") }
        assertThrows(HeapBridgeException::class.java) { call("startRecording", "environmentId" to "") }
        assertThrows(HeapBridgeException::class.java) { call("startRecording", "environmentId" to "env1", "options" to "x") }
        call("startRecording", "environmentId" to "env1", "options" to mapOf("uploadInterval" to "often", "startSessionImmediately" to true))
        // userId and sessionId answer at once while their rows are written later, hence
        // eventually.
        val userId = call("userId") as String
        val sessionId = call("sessionId") as String
        eventually {
            assertEquals(listOf(listOf(userId)), rows("SELECT user_id FROM users WHERE env_id = 'env1'"))
            assertEquals(listOf(listOf(sessionId)), rows("SELECT session_id FROM sessions"))
        }
        call("stopRecording")
        assertNull(call("userId"))
        assertNull(call("sessionId"))
    }

    @Test
    fun trackStoresACustomEventMessage() {
        start()
        call("addEventProperties", "properties" to mapOf("plan" to "pro"))
        val library = mapOf("name" to "flutter", "version" to "3.0", "platform" to "dart", "properties" to mapOf("k" to 1))
        // A 1025-character event name is dropped, since the stored events are only click and
        // later.
        call("track", "event" to "x".repeat(1025))
        // The timestamp is a Double here; the list property is not kept, leaving only count and
        // ok.
        call("track", "event" to "click", "properties" to mapOf("count" to 2, "ok" to true, "list" to listOf(1)),
            "javascriptEpochTimestamp" to Date().time.toDouble(), "sourceLibrary" to library)
        call("track", "event" to "later")
        eventually { assertEquals(listOf("click", "later"), customEvents().map { it.event.custom.name }) }
        val message = customEvents().first()
        // Values are stored as strings: 2 becomes "2" and true becomes "true".
        assertEquals(mapOf("count" to "2", "ok" to "true"), message.event.custom.propertiesMap.mapValues { it.value.string })
        // The value from the earlier addEventProperties lands in the message properties, apart
        // from the event's own.
        assertEquals("pro", message.propertiesMap.getValue("plan").string)
        assertEquals(call("userId"), message.userId)
        assertTrue(message.sessionInfo.id.isNotEmpty() && message.pageviewInfo.id.isNotEmpty())
        assertEquals("flutter", message.sourceLibrary.name)
        assertEquals("1", message.sourceLibrary.propertiesMap.getValue("k").string)
        assertEquals("com.bririrel.app", message.application.appId)
        assertTrue(message.hasDevice() && message.hasBaseLibrary())

        // A non-numeric timestamp, a library map lacking version and platform, and an empty name
        // each throw.
        assertThrows(HeapBridgeException::class.java) { call("track", "event" to "e", "javascriptEpochTimestamp" to "now") }
        assertThrows(HeapBridgeException::class.java) { call("track", "event" to "e", "sourceLibrary" to mapOf("name" to "n")) }
        assertThrows(HeapBridgeException::class.java) { call("track", "event" to "") }
    }

    @Test
    fun uploadsReachTheServerAndAreCleared() {
        // A port just bound and closed has no listener, so these uploads fail.
        val closedPort = ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        start(baseUrl = "http://127.0.0.1:$closedPort/", interval = 0.1)
        call("identify", "identity" to "alice")
        call("track", "event" to "kept")
        eventually { assertEquals(listOf("kept"), customEvents().map { it.event.custom.name }) }
        // Half a second of 0.1-second intervals later the message is still stored, so a failed
        // upload keeps it.
        Thread.sleep(500)
        assertEquals(1, customEvents().size)

        // Starting again with the working server, the upload empties messages and sets the user's
        // pending flag to 0.
        start(interval = 0.1)
        eventually {
            assertEquals(0, messages().size)
            assertEquals(listOf(listOf("0")), rows("SELECT pending FROM users"))
        }
        val batches = server.received
        assertEquals("kept", batches.flatMap { it.messagesList }.single { it.event.hasCustom() }.event.custom.name)
        // The identity given before the failed uploads still arrives with the user.
        assertEquals("alice", batches.flatMap { it.usersList }.single().identity)
        assertEquals("heap-core", batches.first().library.name)
    }

    @Test
    fun identifyAndResetIdentity() {
        // Before startRecording, identity, userId and sessionId all answer null.
        assertNull(call("identity"))
        assertNull(call("userId"))
        assertNull(call("sessionId"))
        start()
        val anonymous = call("userId")
        call("identify", "identity" to "alice")
        assertEquals("alice", call("identity"))
        // The first identify keeps the anonymous user id and attaches alice to it.
        assertEquals(anonymous, call("userId"))
        val session = call("sessionId")
        eventually { assertEquals(listOf(listOf(anonymous, "alice")), rows("SELECT user_id, identity FROM users")) }

        call("identify", "identity" to "bob")
        // Identifying as someone else moves to a new user and a new session.
        assertNotEquals(anonymous, call("userId"))
        assertNotEquals(session, call("sessionId"))

        call("resetIdentity")
        // resetIdentity clears identity and session and gives a fresh anonymous user.
        assertNull(call("identity"))
        assertNull(call("sessionId"))
        val reset = call("userId") as String
        call("track", "event" to "after reset")
        eventually { assertEquals(listOf(listOf(null)), rows("SELECT identity FROM users WHERE user_id = ?", reset)) }
        // Three user rows: the anonymous one holding alice, bob, and the reset user.
        assertEquals(3, rows("SELECT user_id FROM users").size)
        assertThrows(HeapBridgeException::class.java) { call("identify") }
    }

    @Test
    fun sessionIdIsNullAfterExpiryWhileFetchStartsANewSession() {
        // With immediately false, no session exists until one is needed.
        start(immediately = false)
        assertNull(call("sessionId"))
        // A Long timestamp ten minutes old is accepted; the session it creates has already
        // expired, so sessionId stays null.
        call("track", "event" to "old", "javascriptEpochTimestamp" to Date().time - 600_000)
        eventually { assertEquals(1, customEvents().size) }
        val expired = customEvents().single().sessionInfo.id
        assertNull(call("sessionId"))
        // fetchSessionId starts a new session instead of returning the expired one.
        val fetched = call("fetchSessionId") as String
        assertNotEquals(expired, fetched)
        assertEquals(fetched, call("sessionId"))
    }

    @Test
    fun userAndEventProperties() {
        start()
        call("addUserProperties", "properties" to mapOf("tier" to "gold", "age" to 3))
        eventually {
            // User property values are stored as strings, so 3 becomes "3".
            assertEquals(listOf(listOf("age", "3"), listOf("tier", "gold")), rows("SELECT name, value FROM user_properties ORDER BY name"))
        }
        call("addEventProperties", "properties" to mapOf("a" to "1", "b" to "2"))
        call("track", "event" to "both")
        call("removeEventProperty", "name" to "a")
        call("track", "event" to "b only")
        call("clearEventProperties")
        call("track", "event" to "none")
        eventually { assertEquals(3, customEvents().size) }
        // Each message carries the event properties that were current when track was called.
        assertEquals(listOf(setOf("a", "b"), setOf("b"), emptySet()), customEvents().map { it.propertiesMap.keys })
        // Null property values, non-string keys and a missing name are all rejected.
        assertThrows(HeapBridgeException::class.java) { call("addUserProperties", "properties" to mapOf("k" to null)) }
        assertThrows(HeapBridgeException::class.java) { call("addEventProperties", "properties" to mapOf(1 to "v")) }
        assertThrows(HeapBridgeException::class.java) { call("removeEventProperty") }
    }

    @Test
    fun loggerLevelsRoundTripAndFilterMessages() {
        // Only lower-case level names round trip; upper-case WARN is rejected.
        listOf("none", "error", "warn", "info", "debug", "trace").forEach {
            call("heapLogger_setLogLevel", "logLevel" to it)
            assertEquals(it, call("heapLogger_logLevel"))
        }
        assertThrows(HeapBridgeException::class.java) { call("heapLogger_setLogLevel", "logLevel" to "WARN") }
        call("heapLogger_setLogLevel", "logLevel" to "warn")
        call("heapLogger_log", "logLevel" to "warn", "message" to "shown", "source" to "dart")
        call("heapLogger_log", "logLevel" to "info", "message" to "hidden", "source" to "dart")
        // The source becomes the Android log tag, and at warn the info message is filtered out.
        assertEquals(listOf(Log.WARN to "shown"), ShadowLog.getLogsForTag("dart").map { it.type to it.msg })
        assertThrows(HeapBridgeException::class.java) { call("heapLogger_log", "logLevel" to "info") }
    }

    @Test
    fun unknownMethodThrows() {
        // Names the bridge doesn't know throw UnknownMethodException rather than
        // HeapBridgeException.
        assertThrows(UnknownMethodException::class.java) { call("fly") }
    }

    @Test
    fun webCookiesFollowTheEnvironment() {
        val settings = CookieSettings(".example.com", "/", true)
        val counted = WebCookieManager()
        var written: Boolean? = null
        // Before recording starts, setCookie reports false through its callback.
        counted.setCookie(settings, null, Date()) { written = it }
        assertEquals(false, written)
        start()
        // Flushing through this manager after start writes the env1 web view cookie.
        PendingEventFlusher(counted).flush(Heap.api!!, Date())
        val cookies = CookieManager.getInstance()
        eventually { assertTrue(cookies.getCookie("https://www.example.com/").orEmpty().contains("_hp2_wv_id.env1=")) }

        call("identify", "identity" to "carol")
        eventually {
            // The cookie value is URL-encoded JSON, so it is decoded before searching for the
            // identity.
            val cookie = URLDecoder.decode(cookies.getCookie("https://www.example.com/"), "UTF-8")
            assertTrue(cookie, cookie.contains("\"identity\":\"carol\""))
        }

        val now = Date(0)
        val environment = EnvironmentState.newBuilder().setEnvId("e").setUserId("u")
            .setActiveSession(TrackProtos.SessionInfo.newBuilder().setId("s")).setSessionExpirationTime(1000).build()
        // The value is URL-encoded JSON with envId, userId, sessionId and sessionExpirationTime.
        // It is followed by domain, path, SameSite=None, Secure and an Expires that, with now at
        // the epoch, reads one year later.
        assertEquals(
            "_hp2_wv_id.e=%7B%22envId%22%3A%22e%22%2C%22userId%22%3A%22u%22%2C%22sessionId%22%3A%22s%22%2C%22sessionExpirationTime%22%3A1000%7D" +
                "; Domain=.example.com; Path=/; SameSite=None; Secure; Expires=Fri, 01 Jan 1971 00:00:00 GMT",
            WebCookieManager.buildCookieValue(settings, environment, now)
        )
        // At 1001 ms the session that expired at 1000 has passed, so no cookie is built.
        assertNull(WebCookieManager.buildCookieValue(settings, environment, Date(1001)))
    }

    @Test
    fun startRecordingRecordsVersionChangesAndPrunesOldData() {
        val old = ApplicationInfo.newBuilder().setAppId("com.bririrel.app").setAppVersion("0.9").build()
        // Seeds a saved state whose last observed version is 0.9 and whose user is kept-user.
        StateStoreService(app).save(EnvironmentState.newBuilder().setEnvId("env1").setUserId("kept-user").setLastObservedVersion(old).build())
        val sdk = DataStoreSdk(HeapDatabase(app))
        // Adds week-old rows: a second user with a session, and a message without session info.
        val weekAgo = Date(Date().time - 7 * 24 * 3600 * 1000L)
        sdk.createUser("env1", "kept-user", null, weekAgo)
        sdk.createUser("env1", "old-user", null, weekAgo)
        sdk.createSession(EnvironmentState.newBuilder().setEnvId("env1").build(), "old-user", "old-session", weekAgo, TrackProtos.SessionInfo.getDefaultInstance())
        sdk.insertMessage("env1", "old-user", "old-session", weekAgo, TrackProtos.Message.getDefaultInstance())
        // On start the stored user is reused, and old-user's data is pruned.
        start()
        assertEquals("kept-user", call("userId"))
        eventually {
            assertEquals(listOf(listOf("kept-user")), rows("SELECT user_id FROM users"))
            assertEquals(listOf(listOf(call("sessionId") as String)), rows("SELECT session_id FROM sessions"))
            // No stored message lacks a session id, so the seeded default message is gone.
            assertFalse(messages().any { it.sessionInfo.id.isEmpty() })
        }
        // Starting records a version change from 0.9 to the current app.
        val change = messages().single { it.event.hasVersionChange() }.event.versionChange
        assertEquals("0.9", change.previousVersion.appVersion)
        assertEquals("com.bririrel.app", change.currentVersion.appId)
    }
}
