/*
 * Dispatches bridged calls by method name to the Heap SDK, first parsing each call's arguments
 * with the `ArgumentParser` extensions. In every handler, parsing comes before the SDK call, so an
 * argument error throws `HeapBridgeException` before the SDK is touched. Action methods return
 * null, getters pass the SDK's value back, and the log-level query returns a lowercase name. The
 * stored `Context` is used only when recording starts.
 */
package bridge

import android.content.Context
import io.heap.core.Heap
import logging.HeapLogger
import logging.LogLevel

/**
 * Contains the main logic of the bridge, dispatching bridged method calls to the SDK.
 */
class HeapBridgeSupport(private val context: Context) {
    /**
     * Method names must match exactly. An unknown name throws `UnknownMethodException`, a separate
     * type from the `HeapBridgeException` raised for bad arguments.
     */
    @Throws(UnknownMethodException::class, HeapBridgeException::class)
    fun invokeMethod(method: String, arguments: Map<Any, Any>): Any? {
        return when(method) {
            "fetchSessionId" -> fetchSessionId()
            "sessionId" -> getSessionId()
            "startRecording" -> startRecording(arguments)
            "stopRecording" -> stopRecording()
            "track" -> track(arguments)
            "identify" -> identify(arguments)
            "resetIdentity" -> resetIdentity()
            "addUserProperties" -> addUserProperties(arguments)
            "addEventProperties" -> addEventProperties(arguments)
            "removeEventProperty" -> removeEventProperty(arguments)
            "clearEventProperties" -> clearEventProperties()
            "identity" -> getIdentity()
            "userId" -> getUserId()
            "heapLogger_log" -> logHeapMessage(arguments)
            "heapLogger_logLevel" -> {
                // These strings are the same ones `getLogLevel` accepts, so the value returned
                // here can be passed back unchanged through heapLogger_setLogLevel.
                when(HeapLogger.logLevel) {
                    LogLevel.NONE -> "none"
                    LogLevel.ERROR -> "error"
                    LogLevel.WARN -> "warn"
                    LogLevel.INFO -> "info"
                    LogLevel.DEBUG -> "debug"
                    LogLevel.TRACE -> "trace"
                }
            }
            "heapLogger_setLogLevel" -> setLogLevel(arguments)
            else -> {
                HeapLogger.debug("HeapBridgeSupport received an unknown method invocation: $method.")
                throw UnknownMethodException()
            }
        }
    }

    /**
     * The level is parsed first, so an invalid level is reported even when the message is also
     * invalid.
     */
    @Throws(HeapBridgeException::class)
    private fun logHeapMessage(arguments: Map<Any, Any>): Nothing? {
        val logLevel = arguments.getLogLevel("heapLogger_log")
        val message = arguments.getRequiredString("message", "HeapBridgeSupport.heapLogger_log received an invalid message and wil not complete the bridged method call.")
        // The tag is optional and stays null when "source" is absent. A non-string source throws
        // with the same text used for an invalid message.
        val tag = arguments.getString(
            "source",
            "HeapBridgeSupport.heapLogger_log received an invalid message and wil not complete the bridged method call."
        )
        // `NONE` still requires a valid message, but the message is then dropped.
        when(logLevel) {
            LogLevel.NONE -> Unit
            LogLevel.ERROR -> HeapLogger.error(message, tag)
            LogLevel.WARN -> HeapLogger.warn(message, tag)
            LogLevel.INFO -> HeapLogger.info(message, tag)
            LogLevel.DEBUG -> HeapLogger.debug(message, tag)
            LogLevel.TRACE -> HeapLogger.trace(message, tag)
        }
        return null
    }

    @Throws(HeapBridgeException::class)
    private fun setLogLevel(arguments: Map<Any, Any>): Nothing? {
        // This changes the level on the shared `HeapLogger`, which also gates the debug messages
        // the parsers write on bad input.
        HeapLogger.logLevel = arguments.getLogLevel("heapLogger_setLogLevel")
        return null
    }

    @Throws(HeapBridgeException::class)
    private fun identify(arguments: Map<Any, Any>): Nothing? {
        // An empty or missing identity is rejected before `Heap.identify` is called.
        val identity = arguments.getRequiredString("identity", "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call.")
        Heap.identify(identity)
        return null
    }

    private fun resetIdentity(): Nothing? {
        Heap.resetIdentity()
        return null
    }

    @Throws(HeapBridgeException::class)
    private fun removeEventProperty(arguments: Map<Any, Any>): Nothing? {
        val name = arguments.getRequiredString("name", "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call.")
        Heap.removeEventProperty(name)
        return null
    }

    private fun clearEventProperties(): Nothing? {
        Heap.clearEventProperties()
        return null
    }

    @Throws(HeapBridgeException::class)
    private fun addEventProperties(arguments: Map<Any, Any>): Nothing? {
        // A missing "properties" key yields an empty map, which is still passed to the SDK.
        val properties = arguments.getMap("properties", "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call.")
        Heap.addEventProperties(properties)
        return null
    }

    @Throws(HeapBridgeException::class)
    private fun addUserProperties(arguments: Map<Any, Any>): Nothing? {
        // As with event properties, an absent key passes an empty map, and a non-map value or a
        // bad entry throws before the SDK call.
        val properties = arguments.getMap("properties", "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call.")
        Heap.addUserProperties(properties)
        return null
    }

    private fun getIdentity() = Heap.getIdentity()

    private fun getUserId() = Heap.getUserId()

    /**
     * A non-empty environmentId is checked first and the options are parsed next. If either fails,
     * recording does not start.
     */
    @Throws(HeapBridgeException::class)
    private fun startRecording(arguments: Map<Any, Any>): Nothing? {
        val envId = arguments.getRequiredString("environmentId", "HeapBridgeSupport.startRecording received an invalid environmentId and will not complete the bridged method call.")
        val options = arguments.parseOptions()
        Heap.startRecording(context, envId, options)
        return null
    }

    private fun stopRecording(): Nothing? {
        Heap.stopRecording()
        return null
    }

    /**
     * The event, properties, timestamp and source library are parsed in that order, and the first
     * failure stops the call before `Heap.track`. With no timestamp, the event takes the time of
     * parsing, and with no sourceLibrary it is tracked with null.
     */
    @Throws(HeapBridgeException::class)
    private fun track(arguments: Map<Any, Any>): Nothing? {
        val event = arguments.getRequiredString("event", "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call.")
        val properties = arguments.getMap("properties", "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call.")
        val timestamp = arguments.getDate("track")
        val sourceLibrary = arguments.getSourceLibrary("track")
        Heap.track(
            event,
            properties,
            timestamp,
            sourceLibrary,
        )
        return null
    }

    /**
     * Returns whatever `Heap.getSessionId` gives, with no argument parsing, and is reached through
     * the "sessionId" name.
     */
    private fun getSessionId() = Heap.getSessionId()

    /**
     * Reached through "fetchSessionId" and returns the SDK result unchanged.
     */
    private fun fetchSessionId() = Heap.fetchSessionId()
}
