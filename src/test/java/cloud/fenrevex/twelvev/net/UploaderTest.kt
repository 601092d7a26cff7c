/*
 * Checks how Uploader.flush turns each server reply into a Result. That Result holds the samples
 * accepted, the samples still queued, an ok flag, a message and a fatal flag. Rejected samples
 * (4xx other than 401) leave the queue. On a 401, a 5xx or a failed connection the samples stay
 * queued, and only the 401 and missing settings are fatal. sendHeartbeat returns whether it was
 * sent, and nothing goes out until a token is set.
 */
package cloud.fenrevex.twelvev.net

import cloud.fenrevex.twelvev.AppTestBase
import cloud.fenrevex.twelvev.LocalServer
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.SampleQueue
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploaderTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)
    private val queue by lazy { SampleQueue(app) }
    private val uploader by lazy { Uploader(store, queue) }

    /**
     * Each call starts a fresh server and queue: it queues the answers, points the store at the
     * server or at the URL given, and flushes the given number of samples.
     */
    private fun flush(vararg answers: Pair<Int, String>, samples: Int = 2, url: String? = null): Uploader.Result = LocalServer().use { server ->
        server.answers += answers
        store.serverUrl = url ?: server.url
        store.ingestToken = "secret"
        runBlocking {
            queue.clear()
            queue.addAll((1..samples).map { sample(it) })
            uploader.flush()
        }
    }

    @Test
    fun statusDecidesWhatLeavesTheQueue() {
        assertEquals(Uploader.Result(2, 0, true, "Uploaded 2 samples"), flush())
        assertEquals(Uploader.Result(0, 0, false, "Server rejected 2 samples: bad sample"), flush(400 to """{"error":"bad sample"}"""))
        // 501 samples go out as 500 then 1: the first batch is accepted and the 413-rejected one
        // is dropped, so none remain.
        assertEquals(Uploader.Result(500, 0, false, "Server rejected 1 samples: HTTP 413"), flush(200 to "{}", 413 to "too big", samples = 501))
        assertEquals(Uploader.Result(0, 2, false, "Ingest token rejected (HTTP 401)", fatal = true), flush(401 to "{}"))
        assertEquals(Uploader.Result(0, 2, false, "Server error HTTP 500"), flush(500 to "{}"))
        // Binds and at once closes a socket to get a port that nothing listens on, so the
        // connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(Uploader.Result(0, 2, false, "No connection (ConnectException)"), flush(url = "http://127.0.0.1:$closed"))
    }

    @Test
    fun nothingIsSentUntilConfiguredOrQueued() {
        LocalServer().use { server ->
            store.serverUrl = server.url
            runBlocking {
                queue.add(sample(1))
                // Without a token, flush sends nothing, keeps the sample and marks the result
                // fatal.
                assertEquals(Uploader.Result(0, 1, false, "Server URL or ingest token is not set", true), uploader.flush())
                assertFalse(uploader.sendHeartbeat(JSONObject()))
                store.ingestToken = "secret"
                queue.clear()
                assertEquals(Uploader.Result(0, 0, true, "Nothing to upload"), uploader.flush())
                assertTrue(uploader.sendHeartbeat(JSONObject().put("ts", 1)))
            }
            // Neither the empty flush nor the unconfigured heartbeat reached the server.
            assertEquals(listOf("/api/heartbeat"), server.requests.map { it.path })
        }
    }
}
