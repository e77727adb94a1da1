/*
 * Bundles the environment state, options, and current and last pageview into one immutable value.
 * EMPTY holds proto defaults and default options, and StateStore treats equality with it as not
 * recording.
 */
package model

import io.heap.core.Options
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.PageviewInfo

/** The recording state at one moment; [EMPTY] while nothing records. */
data class StateSnapshot(
    val environment: EnvironmentState,
    val options: Options,
    val pageviewInfo: PageviewInfo,
    val lastPageviewInfo: PageviewInfo,
) {
    companion object {
        val EMPTY = StateSnapshot(
            EnvironmentState.getDefaultInstance(),
            Options(),
            PageviewInfo.getDefaultInstance(),
            PageviewInfo.getDefaultInstance()
        )
    }
}
