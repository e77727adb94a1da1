package network

/**
 * An answer as received: a 204 has an empty body, and from 400 on the body is the error body.
 */
class HttpResponse(val code: Int, val headers: List<HttpHeader>, val body: ByteArray)
