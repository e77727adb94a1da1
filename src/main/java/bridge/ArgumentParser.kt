/*
 * Converts the loosely typed argument maps of bridged method calls into typed SDK values:
 * recording options, property maps, a source library, a timestamp, a log level and strings. Each
 * helper reads one key. An absent key usually gives a default (`Options()`, an empty map, null or
 * the current `Date`), while a present value of the wrong shape is logged at debug level and
 * raised as `HeapBridgeException`. Inside the options map, a bad single option is logged and falls
 * back to its default instead. `getRequiredString` is shared by the source-library and log-level
 * parsers as well as the dispatcher.
 */
package bridge

import io.heap.core.Options
import logging.HeapLogger
import logging.LogLevel
import plugin.SourceLibrary
import java.net.URI
import java.util.Date

@Throws(HeapBridgeException::class)
fun Map<*, *>.parseOptions(): Options {
    // A missing or null "options" key gives the defaults, but a present non-map value throws
    // below. For example, {"options": {"uploadInterval": 30}} yields an interval of 30.0 through
    // the Int widening in `getDouble`, with every other option at its default.
    val optionsMap = this["options"] ?: return Options()
    (optionsMap as? Map<*, *>)?.let { optionsMap ->
        return Options(
            getUri(optionsMap, "baseUrl", Options.DEFAULT_BASE_URI),
            getDouble(optionsMap, "uploadInterval", 15.0),
            getBoolean(optionsMap, "captureAdvertiserId", false),
            getBoolean(optionsMap, "disableInteractionTextCapture", false),
            getBoolean(optionsMap, "startSessionImmediately", false)
        )
    }
        ?: run {
            HeapLogger.debug("HeapBridgeSupport.startRecording received an invalid options parameter.")
            throw HeapBridgeException()
        }
}

/**
 * Only a real Boolean is accepted, so a string such as "true" is logged and replaced by
 * `defaultValue`.
 */
private fun getBoolean(optionsMap: Map<*, *>, optionKey: String, defaultValue: Boolean): Boolean {
    val optionValue = optionsMap[optionKey] ?: return defaultValue
    return (optionValue as? Boolean) ?: run {
        HeapLogger.debug("HeapBridgeSupport.startRecording received option $optionKey of incompatible type ${optionValue::class.java.simpleName}. It will be ignored.")
        defaultValue
    }
}

/**
 * Double is taken as is and Int is widened, so 15 becomes 15.0. Any other numeric type, such as
 * Long, is logged and replaced by `defaultValue`.
 */
private fun getDouble(optionsMap: Map<*, *>, optionKey: String, defaultValue: Double): Double {
    val optionValue = optionsMap[optionKey] ?: return defaultValue
    (optionValue as? Double)?.let { return it }
    (optionValue as? Int)?.let { return it.toDouble() }

    HeapLogger.debug("HeapBridgeSupport.startRecording received option $optionKey of incompatible type ${optionValue::class.java.simpleName}. It will be ignored.")
    return defaultValue
}

/**
 * A URI instance is used directly and a String is parsed with the URI constructor. A string that
 * fails to parse, such as one containing a space, is logged along with its exception and falls
 * back to `defaultValue`.
 */
private fun getUri(optionsMap: Map<*, *>, optionKey: String, defaultValue: URI): URI {
    val optionValue = optionsMap[optionKey] ?: return defaultValue
    (optionValue as? URI)?.let { return it }
    (optionValue as? String)?.let {
        return try {
            URI(it)
        } catch (e: Exception) {
            HeapLogger.debug("HeapBridgeSupport.startRecording received option $optionKey which could not be converted to a URI. It will be ignored.", throwable = e)
            defaultValue
        }
    }
    HeapLogger.debug("HeapBridgeSupport.startRecording received option $optionKey of incompatible type ${optionValue::class.java.simpleName}. It will be ignored.")
    return defaultValue
}

/**
 * An absent key gives an empty map. Otherwise every entry needs a String key and a non-null value,
 * and the first bad entry aborts the whole conversion, so no partial map is returned. For example,
 * {"a": 1, 2: "b"} throws at key 2. `LinkedHashMap` keeps the source iteration order.
 */
@Throws(HeapBridgeException::class)
fun Map<*, *>.getMap(name: String, message: String): Map<String, Any> {
    val valueMap = this[name] ?: return emptyMap()
    return (valueMap as? Map<*, *>)?.let {m ->
        val convertedMap = LinkedHashMap<String, Any>()
        m.forEach { (propertyName, propertyValue) ->
            if (propertyName is String && propertyValue != null) {
                convertedMap[propertyName] = propertyValue
            } else {
                HeapLogger.debug(message)
                throw HeapBridgeException()
            }
        }
        convertedMap
    } ?: run {
        HeapLogger.debug(message)
        throw HeapBridgeException()
    }
}

/**
 * An absent key returns null, so callers such as track proceed without a source library. A present
 * value must be a map with non-empty name, version and platform. Its properties are optional and
 * become an empty map when absent, and every failure reports the same message.
 */
@Throws(HeapBridgeException::class)
fun Map<*, *>.getSourceLibrary(methodName: String): SourceLibrary? {
    val sourceLibraryMap = this["sourceLibrary"] ?: return null
    val errorMessage = "HeapBridgeSupport.$methodName received an invalid sourceLibrary and will not complete the bridged method call."
    (sourceLibraryMap as? Map<*, *>)?.let {
        return SourceLibrary(
            it.getRequiredString("name", errorMessage),
            it.getRequiredString("version", errorMessage),
            it.getRequiredString("platform", errorMessage),
            it.getMap("properties", errorMessage)
        )
    }
        ?: run {
            HeapLogger.debug(errorMessage)
            throw HeapBridgeException()
        }
}

/**
 * Unlike `getRequiredString`, an absent or null key returns null and an empty string is accepted.
 * Only a present non-String value throws.
 */
@Throws(HeapBridgeException::class)
fun Map<Any, Any>.getString(name: String, message: String) = this[name]?.let {
    (it as? String) ?: run {
        HeapLogger.debug(message)
        throw HeapBridgeException()
    }
}

/**
 * An absent key means the current time at parse time. Long, Double and Int values are read as
 * milliseconds since the epoch, and a Double is truncated by `toLong`, so 1500.9 becomes 1500 ms.
 */
@Throws(HeapBridgeException::class)
fun Map<*, *>.getDate(methodName: String): Date {
    val timestamp = this["javascriptEpochTimestamp"] ?: return Date()
    (timestamp as? Long)?.let { return Date(it) }
    (timestamp as? Double)?.let { return Date(it.toLong()) }
    (timestamp as? Int)?.let { return Date(it.toLong()) }

    HeapLogger.debug("HeapBridgeSupport.$methodName received an invalid timestamp and will not complete the bridged method call.")
    throw HeapBridgeException()
}

/**
 * There are two failure paths with the same message: a missing, empty or non-string value fails
 * inside `getRequiredString`, and an unrecognised string fails in `else`. Matching is
 * case-sensitive, so "DEBUG" throws.
 */
@Throws(HeapBridgeException::class)
fun Map<Any, Any>.getLogLevel(methodName: String) = when(getRequiredString("logLevel", "HeapBridgeSupport.$methodName received an invalid log level and will not complete the bridged method call.")) {
    "none" -> LogLevel.NONE
    "error" -> LogLevel.ERROR
    "warn" -> LogLevel.WARN
    "info" -> LogLevel.INFO
    "debug" -> LogLevel.DEBUG
    "trace" -> LogLevel.TRACE
    else -> {
        HeapLogger.debug("HeapBridgeSupport.$methodName received an invalid log level and will not complete the bridged method call.")
        throw HeapBridgeException()
    }
}

/**
 * A null, a non-String and an empty string all throw, while a whitespace-only string passes.
 */
@Throws(HeapBridgeException::class)
fun Map<*, *>.getRequiredString(name: String, message: String): String {
    val value = this[name]
    return (value as? String)
        ?.takeIf { it.isNotEmpty() }
        ?: run {
            HeapLogger.debug(message)
            throw HeapBridgeException()
        }
}
