/*
 * Filters and routes the SDK's log messages: each helper passes its level to log, which drops
 * levels above logLevel and sends the rest to the matching android.util.Log method. logLevel is
 * volatile, so a change made on one thread applies to logging on the others.
 */
package logging

import android.util.Log

/**
 * Writes the SDK's messages to android.util.Log, under the source as tag ("Heap" without one),
 * when [logLevel] allows their level.
 */
object HeapLogger {
    @Volatile
    var logLevel = LogLevel.INFO

    fun error(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.ERROR, message, source, throwable)

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.WARN, message, source, throwable)

    fun info(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.INFO, message, source, throwable)

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.DEBUG, message, source, throwable)

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) =
        log(LogLevel.TRACE, message, source, throwable)

    /** The message is built only when trace messages are written. */
    fun trace(message: () -> String) {
        // Compared by enum order: with logLevel DEBUG, TRACE is greater, so the lambda never runs.
        if (LogLevel.TRACE <= logLevel) trace(message())
    }

    private fun log(level: LogLevel, message: String, source: String?, throwable: Throwable?) {
        // With logLevel INFO, DEBUG and TRACE are dropped while ERROR, WARN and INFO are written;
        // with logLevel NONE, every real level is dropped.
        if (level > logLevel) return
        val tag = source ?: "Heap"
        when (level) {
            // NONE is the lowest level, so it always passes the check but writes nothing.
            LogLevel.NONE -> Unit
            LogLevel.ERROR -> Log.e(tag, message, throwable)
            LogLevel.WARN -> Log.w(tag, message, throwable)
            LogLevel.INFO -> Log.i(tag, message, throwable)
            LogLevel.DEBUG -> Log.d(tag, message, throwable)
            LogLevel.TRACE -> Log.v(tag, message, throwable)
        }
    }
}
