/*
 * A source that can report the active pageview of a session at a given time.
 */
package plugin

import io.heap.core.common.proto.TrackProtos.PageviewInfo
import java.util.Date

/** A source that knows the pageview active in a session; null when it has none. */
interface PageviewSource {
    suspend fun activePageview(sessionId: String, timestamp: Date): PageviewInfo?
}
