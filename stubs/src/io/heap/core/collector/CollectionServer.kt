// Stand-in for Heap's collection server (cannot be had here): a JDK HTTP server on 127.0.0.1 that
// decodes each upload batch, keeps what it received and answers 200, or 400 on a body it cannot parse.
package io.heap.core.collector

import com.google.protobuf.InvalidProtocolBufferException
import io.heap.core.common.proto.TrackProtos.UploadBatch
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class CollectionServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val received = CopyOnWriteArrayList<UploadBatch>()
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val status = try {
                received += UploadBatch.parseFrom(exchange.requestBody.readBytes())
                200
            } catch (e: InvalidProtocolBufferException) {
                400
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
