/*
 * Runs a loopback HTTP server on a free port that the tests point the app's uploads at. Every
 * request, whatever its path, is parsed as a JSON object and recorded with its path and
 * Authorization header before any reply is sent. Replies come from the queued status/body pairs
 * first and fall back to 200 with "{}" once the queue is empty. An optional delay holds each reply
 * back, so a test can act while a request is still in flight.
 */
package cloud.fenrevex.twelvev

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** A server on this machine for the uploads: keeps each request, answers with [answers] in turn, then 200. */
class LocalServer : AutoCloseable {
    data class Request(val path: String, val auth: String?, val body: JSONObject)

    /**
     * Filled on the server's handler thread and read from the test thread, so a copy-on-write list
     * lets the test iterate it without locking.
     */
    val requests = CopyOnWriteArrayList<Request>()
    /**
     * Consumed front first; the handler removes entries only while holding this deque's monitor.
     */
    val answers = ArrayDeque<Pair<Int, String>>()
    @Volatile var answerDelayMs = 0L
    /**
     * Port 0 makes the system pick any free port; url reads the bound port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), JSONObject(body))
            // Sleeps after recording, so a test sees the request in requests before the reply goes
            // out.
            Thread.sleep(answerDelayMs)
            val (code, text) = synchronized(answers) { answers.removeFirstOrNull() } ?: (200 to "{}")
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The samples of every ingest request, in order. */
    fun samples() = requests.filter { it.path == "/api/ingest" }.flatMap { r ->
        val a = r.body.getJSONArray("samples")
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    override fun close() = server.stop(0)
}
