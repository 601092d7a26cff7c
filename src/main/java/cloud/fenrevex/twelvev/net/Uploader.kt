/*
 * Drains the sample queue to the server in batches and sends standalone heartbeats, both through
 * one shared POST helper. flush repeatedly peeks a batch, posts it and then drops it or stops,
 * based on the Outcome that send builds from the HTTP status. post wraps a batch as a "samples"
 * array, and send builds the URL, checks the transport, sets headers and classifies the response.
 * describe and readBody pull a readable error out of the response body.
 */
package cloud.fenrevex.twelvev.net

import android.util.Log

import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.SampleQueue

import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts buffered samples to the server and decides what to do with the queue.
 *
 * The distinctions the caller needs to act on:
 *  - accepted: drop them from the queue and move on.
 *  - rejected (HTTP 400 or 413): the server refused these samples. Drop them and tell the user.
 *  - error: anything else. Keep them queued; a rejected ingest token (HTTP 401 or 403) or an
 *    unusable server URL is reported as fatal.
 */
class Uploader(private val store: DeviceStore, private val queue: SampleQueue) {

    /**
     * uploaded counts the samples accepted during this call before it stopped, and remaining is
     * the queue depth at return.
     */
    data class Result(
        val uploaded: Int,
        val remaining: Int,
        val ok: Boolean,
        val message: String,
        val fatal: Boolean = false,
    )

    suspend fun flush(): Result = withContext(Dispatchers.IO) {
        var total = 0
        if (!store.isConfigured) {
            // A missing configuration is reported as fatal without any network call, and remaining
            // shows the current depth.
            return@withContext Result(0, queue.depth(), false, "Server URL or ingest token is not set", true)
        }
        while (true) {
            // Peek does not consume, so samples leave the queue only through drop after the server
            // answers; up to BATCH_SIZE go per request.
            val batch = queue.peek(SampleQueue.BATCH_SIZE)
            if (batch.isEmpty()) {
                // An empty peek means the queue is drained, so remaining is 0. For example, two
                // full batches followed by an empty peek give total = 2 × BATCH_SIZE.
                return@withContext Result(total, 0, true, if (total == 0) "Nothing to upload" else "Uploaded $total samples")
            }
            val out = post(batch)
            when {
                out.accepted -> {
                    // Drops exactly the count that was peeked, so this relies on the head of the
                    // queue not changing between peek and drop.
                    queue.drop(batch.size)
                    total += batch.size
                }
                out.rejectedPermanently -> {
                    queue.drop(batch.size)
                    Log.w(TAG, "dropped ${batch.size} rejected samples: ${out.message}")
                    // Samples accepted earlier in this call still count in uploaded. The loop
                    // stops here, so any later batches wait for the next flush.
                    return@withContext Result(total, queue.depth(), false,
                        "Server rejected ${batch.size} samples: ${out.message}")
                }
                else -> {
                    // The failed batch is not dropped, so remaining includes it and a later flush
                    // resends it.
                    return@withContext Result(total, queue.depth(), false, out.message, out.fatal)
                }
            }
        }
        @Suppress("UNREACHABLE_CODE") error("every pass returns or loops")
    }

    /** Sends a heartbeat body; returns whether the server accepted it. */
    suspend fun sendHeartbeat(body: JSONObject): Boolean = withContext(Dispatchers.IO) {
        if (!store.isConfigured) return@withContext false
        send("/api/heartbeat", body.toString()).accepted
    }

    private fun post(batch: List<JSONObject>): Outcome {
        val payload = JSONObject().apply { put("samples", JSONArray().apply { batch.forEach { put(it) } }) }
        return send("/api/ingest", payload.toString())
    }

    private fun send(path: String, body: String): Outcome {
        val endpoint = store.serverUrl.trimEnd('/') + path
        val url = try {
            URL(endpoint)
        } catch (_: Exception) {
            // A malformed URL becomes a fatal Outcome instead of an exception escaping to the
            // caller.
            return Outcome(accepted = false, rejectedPermanently = false, message = "Invalid server URL: $endpoint", fatal = true)
        }
        var conn: HttpURLConnection? = null
        return try {
            // A connection that is not HTTP at all returns here before anything is written. The
            // finally block still runs, but conn is still null at that point.
            conn = (url.openConnection() as? HttpURLConnection
                ?: return Outcome(false, false, "Refusing to send over ${url.protocol}", fatal = true)).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${store.ingestToken}")
                setRequestProperty("User-Agent", "12V-Android")
            }
            // Only HTTPS or plain http bodies are written. Any other protocol is refused as fatal.
            if (conn is HttpsURLConnection || url.protocol == "http") {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            } else {
                return Outcome(false, false, "Refusing to send over ${url.protocol}", fatal = true)
            }
            val code = conn.responseCode
            // The body is read for every status, but only describe uses it, and only for 400 or
            // 413.
            val text = readBody(conn)
            when {
                code in 200..299 -> Outcome(true, false, "ok")
                code == 401 || code == 403 -> Outcome(false, false, "Ingest token rejected (HTTP $code)", fatal = true)
                code == 400 || code == 413 -> Outcome(false, true, describe(code, text))
                else -> Outcome(false, false, "Server error HTTP $code")
            }
        } catch (e: Exception) {
            // Timeouts and I/O failures are not fatal, so the batch stays queued for a retry.
            Outcome(false, false, "No connection (${e.javaClass.simpleName})")
        } finally {
            // Runs on every path once conn is assigned, including the early return for an
            // unsupported protocol.
            conn?.disconnect()
        }
    }

    private fun describe(code: Int, text: String?): String {
        val fromBody = text?.let {
            // A body that is not JSON, or that has a blank "error" field, falls back to "HTTP 400"
            // or "HTTP 413".
            runCatching { JSONObject(it).optString("error").takeIf(String::isNotBlank) }.getOrNull()
        }
        return fromBody ?: "HTTP $code"
    }

    private fun readBody(conn: HttpURLConnection): String? = try {
        // errorStream can be null, and a null or failed read yields null text.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
    } catch (_: Exception) {
        null
    }

    private data class Outcome(val accepted: Boolean, val rejectedPermanently: Boolean, val message: String, val fatal: Boolean = false)

    companion object {
        private const val TAG = "Uploader"
    }
}
