/*
 * Picks the pageview an event is attached to by asking candidate sources in priority order, then
 * falling back to the snapshot.
 */
package pageviews

import io.heap.core.common.proto.TrackProtos.PageviewInfo
import model.StateSnapshot
import plugin.PageviewSource
import source.SourceManager
import java.util.Date

internal object PageviewResolver {
    /**
     * The pageview of the given source, else of the source named by the library, else of the
     * default source; else the snapshot's last pageview when set, else the session's pageview.
     */
    suspend fun resolvePageview(
        snapshot: StateSnapshot,
        sourceManager: SourceManager,
        pageviewSource: PageviewSource?,
        sourceName: String?,
        timestamp: Date
    ): PageviewInfo {
        val sessionId = snapshot.environment.activeSession.id
        // A source name that is not registered, or that names a source which is not a
        // PageviewSource, yields null here.
        val sources = listOf(
            pageviewSource,
            sourceName?.let { sourceManager.getSources()[it] as? PageviewSource },
            sourceManager.getDefaultSource() as? PageviewSource
        )
        for (source in sources) {
            // Sources are asked in list order and the first non-null answer wins; a null source,
            // or one with no active pageview, is skipped.
            source?.activePageview(sessionId, timestamp)?.let { return it }
        }
        // A lastPageviewInfo equal to the proto default counts as unset, as it is after
        // resetSession.
        return snapshot.lastPageviewInfo.takeIf { it != PageviewInfo.getDefaultInstance() } ?: snapshot.pageviewInfo
    }
}
