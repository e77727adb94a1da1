/*
 * Conversion helpers: Date to protobuf Timestamp, date arithmetic in milliseconds, string maps to
 * proto Value maps, and loose property maps filtered down to strings.
 */
package util

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.Value
import logging.HeapLogger
import java.util.Date

/**
 * floorDiv and floorMod keep nanos non-negative before 1970: a time of -1500 gives seconds -2 and
 * nanos 500,000,000.
 */
fun Timestamp.Builder.fromDate(date: Date): Timestamp.Builder =
    setSeconds(Math.floorDiv(date.time, 1000L)).setNanos(Math.floorMod(date.time, 1000L).toInt() * 1_000_000)

fun Date.plusMillis(millis: Long) = Date(time + millis)

fun Map<String, String>.toProtoValueMap(): Map<String, Value> =
    mapValues { (_, value) -> Value.newBuilder().setString(value).build() }

/** String, Number and Boolean values as strings; any other value is dropped with a warning. */
fun Map<String, Any>.toSanitizedProperties(): Map<String, String> =
    mapNotNull { (key, value) ->
        when (value) {
            is String, is Number, is Boolean -> key to value.toString()
            else -> {
                HeapLogger.warn("Property $key has a value of unsupported type ${value::class.java.simpleName} and will be dropped.")
                null
            }
        }
    }.toMap()
