// Stand-in for the Heap SDK's public Options (not served by any registry): the recording options
// that the bridge parses and the core reads.
package io.heap.core

import java.net.URI

data class Options(
    val baseUri: URI = DEFAULT_BASE_URI,
    val uploadInterval: Double = 15.0,
    val captureAdvertiserId: Boolean = false,
    val disableInteractionTextCapture: Boolean = false,
    val startSessionImmediately: Boolean = false,
    val refreshInfo: Boolean = true,
) {
    val uploaderOptions: UploaderOptions
        get() = UploaderOptions(baseUri, uploadInterval)

    companion object {
        val DEFAULT_BASE_URI: URI = URI("https://heapanalytics.com/")
    }
}

/** Where and how often the upload coordinator sends the stored data; uploadInterval is in seconds. */
data class UploaderOptions(val baseUri: URI, val uploadInterval: Double)
