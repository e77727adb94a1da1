/*
 * Serializes an upload batch, posts it as protobuf to the configured base URI, and turns the
 * asynchronous HTTP callback into a synchronous Boolean. The calling thread blocks until the
 * callback runs; UploadCoordinatorService calls it from its own scheduler thread.
 */
package datastore

import app.http.HttpClient
import io.heap.core.UploaderOptions
import io.heap.core.common.proto.TrackProtos.UploadBatch
import network.HttpHeader
import network.HttpResponse
import java.util.concurrent.CompletableFuture

/** Posts upload batches to the collection server at uploaderOptions.baseUri. */
class DataUploaderService(
    private val infoBuilder: InfoBuilder,
    val uploaderOptions: UploaderOptions,
    private val httpClient: HttpClient
) {
    /**
     * Sends [batch] stamped with the base library and waits for the answer; true when the server
     * took it (2xx).
     */
    fun upload(batch: UploadBatch): Boolean {
        // Bridges the callback to the return value; whichever callback runs first completes it.
        val answer = CompletableFuture<Boolean>()
        // The batch's library field is overwritten with the base library info before encoding.
        httpClient.postBytes(
            uploaderOptions.baseUri.toString(),
            emptyList(),
            listOf(HttpHeader("Content-Type", "application/x-protobuf")),
            batch.toBuilder().setLibrary(infoBuilder.baseLibraryInfo).build().toByteArray(),
            object : HttpClient.HttpCallback {
                override fun onSuccess(response: HttpResponse) {
                    // Any code outside 200..299, for example 400 or 503, counts as not taken, so
                    // the caller keeps the data.
                    answer.complete(response.code in 200..299)
                }

                override fun onFailed(exception: Exception) {
                    answer.complete(false)
                }
            }
        )
        // Blocks the caller until one of the callbacks completes the future.
        return answer.get()
    }

    fun interface Provider {
        fun create(infoBuilder: InfoBuilder, uploaderOptions: UploaderOptions): DataUploaderService
    }
}
