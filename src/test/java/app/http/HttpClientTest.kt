/*
 * Exercises HttpClient against a real JDK HttpServer on a free loopback port, whose handler queues
 * every request it sees and answers according to the path. Each test sends through the client and
 * waits on a future that the callback completes with either the response or the exception. It then
 * checks both the request the server recorded and what reached the callback. Statuses 204, 400,
 * 404 and 500 all count as responses; only failing to read a part file or to connect goes to
 * onFailed.
 */
package app.http

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import multipart.MultipartPart
import network.HttpHeader
import network.HttpResponse
import network.QueryParam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HttpClientTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * One received request, captured in full so tests can check it after the exchange has closed.
     */
    private class Seen(val method: String, val query: String?, val headers: Headers, val body: ByteArray)

    private val seen = LinkedBlockingQueue<Seen>()
    /**
     * Port 0 lets the system pick a free port, and the server starts as the test object is built,
     * so each test gets its own.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen.add(Seen(exchange.requestMethod, exchange.requestURI.rawQuery, exchange.requestHeaders, exchange.requestBody.readBytes()))
            val (code, reply) = when (exchange.requestURI.path) {
                "/empty" -> 204 to ""
                "/bad" -> 400 to "bad request"
                "/boom" -> 500 to "server broke"
                "/gone" -> 404 to ""
                else -> 200 to "ok"
            }
            exchange.responseHeaders.add("X-Reply", "yes")
            // A length of -1 tells HttpServer there is no body, which a 204 needs; any other reply
            // is sent with its exact length.
            exchange.sendResponseHeaders(code, if (reply.isEmpty()) -1 else reply.length.toLong())
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val client = HttpClient()

    @After fun stopServer() = server.stop(0)

    /** The response or exception the callback got, on the client's thread. */
    private fun call(send: (HttpClient.HttpCallback) -> Unit): Any {
        val result = CompletableFuture<Any>()
        send(object : HttpClient.HttpCallback {
            override fun onSuccess(response: HttpResponse) { result.complete(response) }
            override fun onFailed(exception: Exception) { result.complete(exception) }
        })
        // If neither callback fires within 20 seconds, get throws TimeoutException and the test
        // fails.
        return result.get(20, TimeUnit.SECONDS)
    }

    /**
     * Waits up to five seconds for the server's next record; !! turns a missing record into a
     * NullPointerException.
     */
    private fun request() = seen.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun postTextSendsEncodedQueriesHeadersAndBodyAndHandsBackTheResponse() {
        val queries = listOf(QueryParam("a b", "x&y=z"), QueryParam("n", "1"))
        // héllo is five characters but six UTF-8 bytes, which is what the Content-Length check
        // counts.
        val response = call { client.postText("$base/ok", queries, listOf(HttpHeader("X-Token", "t1")), "héllo", it) } as HttpResponse

        val request = request()
        assertEquals("POST", request.method)
        // Form encoding: the space in a b becomes +, and the & and = in the value become %26 and
        // %3D; rawQuery keeps that encoding.
        assertEquals("a+b=x%26y%3Dz&n=1", request.query)
        assertEquals("t1", request.headers.getFirst("X-Token"))
        // A JDK host drops the caller's Content-Length (a restricted header) and sends its own.
        assertEquals("6", request.headers.getFirst("Content-Length"))
        assertEquals("héllo", String(request.body))
        assertEquals(200, response.code)
        assertTrue(response.headers.any { it.name.equals("X-Reply", true) && it.value == "yes" })
        assertEquals("ok", String(response.body))
    }

    @Test
    fun postMultipartCarriesEachPartBetweenTheBoundaryLines() {
        val file = tmp.newFile("note.txt").apply { writeText("file body") }
        val parts = listOf(MultipartPart.Text("title", "hi"), MultipartPart.FilePart("doc", file, "text/plain"))
        val response = call { client.postMultipart("$base/ok", emptyList(), listOf(HttpHeader("X-Token", "t2")), parts, it) } as HttpResponse

        val request = request()
        val contentType = request.headers.getFirst("Content-Type")
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="))
        // The boundary is read from the header, so the exact body check holds whatever boundary
        // the client picks.
        val b = contentType.substringAfter("boundary=")
        // Each part opens with --boundary and CRLF, then its headers, a blank line, the content
        // and CRLF. Only the file part carries a filename and a Content-Type, and a final
        // --boundary-- line closes the body.
        assertEquals(
            "--$b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhi\r\n" +
                "--$b\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n" +
                "--$b--\r\n",
            String(request.body))
        assertEquals("t2", request.headers.getFirst("X-Token"))
        // An empty query list leaves no query string at all, so rawQuery is null rather than
        // empty.
        assertNull(request.query)
        assertEquals(200, response.code)
    }

    @Test
    fun noContentAndErrorStatusesReachOnSuccessWithTheirBodies() {
        // Each path maps to its expected status and body; error statuses arrive through onSuccess,
        // not onFailed.
        mapOf("/empty" to (204 to ""), "/bad" to (400 to "bad request"),
            "/boom" to (500 to "server broke"), "/gone" to (404 to ""))
            .forEach { (path, expected) ->
                val response = call { client.postText("$base$path", emptyList(), emptyList(), "x", it) }
                assertTrue("$path gave $response", response is HttpResponse)
                assertEquals(expected.first, (response as HttpResponse).code)
                assertEquals(expected.second, String(response.body))
            }
    }

    @Test
    fun missingPartFileAndClosedPortGoToOnFailed() {
        val absent = listOf(MultipartPart.FilePart("doc", File(tmp.root, "absent.bin")))
        val missing = call { client.postMultipart("$base/ok", emptyList(), emptyList(), absent, it) }
        assertTrue("$missing", missing is FileNotFoundException)
        // The missing file fails the call before any request is made, so the server queue stays
        // empty.
        assertTrue("nothing is sent", seen.isEmpty())

        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = call { client.postText("http://127.0.0.1:$closedPort/", emptyList(), emptyList(), "x", it) }
        assertTrue("$refused", refused is ConnectException)
    }
}
