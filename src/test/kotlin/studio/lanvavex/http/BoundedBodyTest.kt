/*
 * Drives BoundedBody handlers against a local JDK HttpServer, so bodies with and without a
 * Content-Length are both read. Bodies up to the limit come back whole as text or bytes. One byte
 * over makes the send fail with an IOException whose cause chain holds a BodyTooLargeException
 * with the limit.
 */
package studio.lanvavex.http

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BoundedBodyTest {
    /** Answers `/fixed?N` with N bytes and a Content-Length, and `/chunked?N` with N bytes and none. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = "x".repeat(exchange.requestURI.query.toInt()).toByteArray()
            val chunked = exchange.requestURI.path == "/chunked"
            // A length of 0 makes HttpServer send the body chunked with no Content-Length, which
            // is how /chunked hides its size.
            exchange.sendResponseHeaders(200, if (chunked) 0 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val client = HttpClient.newHttpClient()

    @AfterAll
    fun stop() = server.stop(0)

    private fun <T> get(path: String, size: Int, handler: java.net.http.HttpResponse.BodyHandler<T>): T {
        val uri = URI("http://${server.address.hostString}:${server.address.port}$path?$size")
        return client.send(HttpRequest.newBuilder(uri).build(), handler).body()
    }

    private fun assertTooLarge(path: String) {
        val thrown = assertThrows(IOException::class.java) { get(path, 11, BoundedBody.bytes(10)) }
        // Walks the cause chain instead of checking the top exception, because the client's
        // IOException wraps the handler's failure.
        val tooLarge = generateSequence<Throwable>(thrown) { it.cause }.filterIsInstance<BodyTooLargeException>().first()
        assertEquals(10, tooLarge.limit)
    }

    @Test
    fun `a body up to the limit is read whole`() {
        assertEquals("x".repeat(10), get("/chunked", 10, BoundedBody.text(10)))
        assertEquals(3, get("/fixed", 3, BoundedBody.bytes(10)).size)
    }

    @Test
    fun `a body over the limit fails, declared or not`() {
        assertTooLarge("/fixed")
        assertTooLarge("/chunked")
    }

    @Test
    fun `a negative limit is rejected`() {
        assertThrows(IllegalArgumentException::class.java) { BoundedBody.bytes(-1) }
    }
}
