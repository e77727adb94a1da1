/*
 * Sends POST requests over HttpURLConnection and reports each result to an HttpCallback. postText
 * and postMultipart build a byte body and set their own headers. postMultipart and postBytes hand
 * the work to a private single-thread executor. There, execute opens the connection, writes the
 * body, reads the status, headers and body, and calls exactly one of onSuccess or onFailed.
 */
package app.http

import concurrent.runAsync
import formdata.write
import multipart.MultipartPart
import network.HttpHeader
import network.HttpResponse
import network.QueryParam
import threading.HttpThreadFactory
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Executors

class HttpClient {

   /**
    * A single-thread executor runs its tasks one at a time, so only one request is in flight at
    * once.
    */
   private val executor = Executors.newSingleThreadExecutor(HttpThreadFactory("HttpClient"))
   fun postText(url: String, queries: List<QueryParam>, headers: List<HttpHeader>, body: String, callback: HttpCallback) {
      // toByteArray uses UTF-8, so Content-Length counts bytes, not characters.
      postBytes(url, queries, headers, body.toByteArray(), callback)
   }

   fun postMultipart(url: String, queries: List<QueryParam>, headers: List<HttpHeader>, contents: List<MultipartPart>, callback: HttpCallback) {
      executor.runAsync {
         // A random UUID serves as the part boundary.
         val boundary = UUID.randomUUID().toString()

         // The whole multipart body is built in memory first, so Content-Length is known before
         // the connection opens.
         val outputStream = ByteArrayOutputStream()
         try {
            outputStream.write(contents, boundary)
         } catch (e: FileNotFoundException) {
            callback.onFailed(e)
            return@runAsync
         }

         execute(
            url,
            "POST",
            queries,
            headers
               + HttpHeader("Content-Type", "multipart/form-data; boundary=${boundary}")
               + HttpHeader("Content-Length", outputStream.size().toString()),
            callback
         ) { stream ->
            outputStream.writeTo(stream)
         }
      }
   }

   fun postBytes(url: String, queries: List<QueryParam>, headers: List<HttpHeader>, body: ByteArray, callback: HttpCallback) {
      executor.runAsync {
         execute(
            url,
            "POST",
            queries,
            headers + HttpHeader("Content-Length", body.size.toString()),
            callback
         ) { outputStream ->
            outputStream.write(body)
         }
      }
   }

   private fun execute(url: String, method: String, queries: List<QueryParam>, headers: List<HttpHeader>, callback: HttpCallback, body: ((OutputStream) -> Unit)?) {
      // The caller's headers are applied first. Content-Type and Content-Length are appended after
      // them, so they override any earlier values with the same names.
      val connection = (url.buildUrl(queries).openConnection() as HttpURLConnection)
         .also { connection ->
            headers.forEach { header ->
               connection.setRequestProperty(header.name, header.value)
            }
            // Both timeouts are in milliseconds, so connecting and each read may wait up to 15
            // seconds.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = method
            // Without a body, no output stream is opened.
            connection.doOutput = body != null

            connection.doInput = true
         }

      val httpResponse =
         try {
            if (body != null) {
               val outputStream = connection.outputStream.buffered()
               body(outputStream)
               // The buffered wrapper must be flushed, or bytes still in its buffer never reach
               // the connection.
               outputStream.flush()
            }

            // Status codes from 400 on are read from the error stream, which is null when the
            // error has no body.
            val responseBody = when(connection.responseCode){
               // A 204 answer is never read and yields an empty body. For example, 200 reads
               // inputStream, while 404 reads errorStream.
               HttpURLConnection.HTTP_NO_CONTENT -> ByteArray(0)
               in 0..399 -> connection.inputStream.buffered().readBytes()
               else -> connection.errorStream?.buffered()?.readBytes() ?: ByteArray(0)
            }

            HttpResponse(
               connection.responseCode,
               connection.headerFields.toHttpHeaders(),
               responseBody
            )
         } catch (e: Exception) {
            // Any failure while writing, connecting or reading ends the request here, and
            // onSuccess is not called.
            callback.onFailed(e)
            return
         }

      // onSuccess runs outside the try, so an exception thrown from it is not passed to onFailed.
      callback.onSuccess(httpResponse)
   }

   interface HttpCallback {
      fun onSuccess(response: HttpResponse)
      fun onFailed(exception: Exception)
   }
}
