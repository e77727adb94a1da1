/*
 * Describes the library that sent an event and converts it to the LibraryInfo proto, sanitizing
 * its properties into proto values.
 */
package plugin

import io.heap.core.common.proto.CommonProtos.LibraryInfo
import util.toProtoValueMap
import util.toSanitizedProperties

/** The library that sent an event, as the bridge hands it in. */
data class SourceLibrary(
    val name: String,
    val version: String,
    val platform: String,
    val properties: Map<String, Any>,
) {
    /**
     * Built anew on each read.
     */
    val libraryInfo: LibraryInfo
        get() = LibraryInfo.newBuilder()
            .setName(name)
            .setVersion(version)
            .setPlatform(platform)
            .putAllProperties(properties.toSanitizedProperties().toProtoValueMap())
            .build()
}
