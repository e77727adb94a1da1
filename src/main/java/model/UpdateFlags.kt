package model

import io.heap.core.common.proto.CommonProtos.ApplicationInfo

/** What a state change did; HeapApiImpl.handleChanges persists and reports accordingly. */
data class UpdateFlags(
    val recordingStarted: Boolean = false,
    val recordingStopped: Boolean = false,
    val userCreated: Boolean = false,
    val identityChanged: Boolean = false,
    val sessionCreated: Boolean = false,
    val lastPageviewChanged: Boolean = false,
    val versionChanged: Boolean = false,
    val previousApplication: ApplicationInfo? = null,
)
