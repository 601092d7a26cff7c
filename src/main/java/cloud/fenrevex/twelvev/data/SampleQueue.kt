package cloud.fenrevex.twelvev.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Durable on-disk queue of samples.
 *
 * Format is newline-delimited JSON ([Reading.toJson] content, no envelope) in
 * `filesDir`. Once the file reaches [MAX_BYTES], only the newest [KEEP_ON_TRIM]
 * lines are kept. All file I/O runs under a mutex.
 */
class SampleQueue(context: Context) {

    private val file = File(context.filesDir, FILE_NAME)
    private val mutex = Mutex()

    /** Number of queued samples. */
    suspend fun depth(): Int = mutex.withLock { countLines() }

    /** On-disk size of the queue, in bytes. */
    suspend fun sizeBytes(): Long = mutex.withLock { if (file.exists()) file.length() else 0L }

    /** Append one sample. */
    suspend fun add(reading: Reading) = addAll(listOf(reading))

    /** Append a batch of samples in one write. */
    suspend fun addAll(readings: List<Reading>) {
        if (readings.isEmpty()) return
        mutex.withLock {
            try {
                // One appendText call per batch writes the whole batch in a single write.
                file.appendText(buildString {
                    for (r in readings) append(r.toJson().toString()).append('\n')
                })
                trimIfNeededLocked()
            } catch (e: Exception) {
                Log.e(TAG, "failed to append ${readings.size} samples", e)
            }
        }
    }

    /** Return up to [limit] oldest samples as small [JSONObject]s (unparseable lines skipped). */
    suspend fun peek(limit: Int): List<JSONObject> = mutex.withLock {
        if (!file.exists()) return@withLock emptyList()
        val out = ArrayList<JSONObject>(limit)
        try {
            file.bufferedReader().useLines { lines ->
                for (line in lines) {
                    // The limit is checked before reading each line, so a limit of zero or less
                    // returns an empty list.
                    if (out.size >= limit) break
                    if (line.isBlank()) continue
                    // A bad line is skipped here but still counts in depth() and in drop(), so
                    // dropping peek().size lines can remove fewer parsed samples than were
                    // returned.
                    try { out.add(JSONObject(line)) } catch (_: Exception) {
                        Log.w(TAG, "discarding unparseable queue line")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "failed to read queue", e)
        }
        out
    }

    /**
     * Remove the [count] oldest samples by rewriting the remainder through a
     * temporary file.
     */
    suspend fun drop(count: Int) {
        if (count <= 0) return
        mutex.withLock {
            if (!file.exists()) return@withLock
            val tmp = File(file.parentFile, "$FILE_NAME.tmp")
            try {
                var skipped = 0
                tmp.bufferedWriter().use { out ->
                    file.bufferedReader().useLines { lines ->
                        for (line in lines) {
                            // Line order is queue order, so skipping the first count lines removes
                            // the oldest samples; if count exceeds the line count the rewritten
                            // file is empty.
                            if (skipped < count) { skipped++; continue }
                            out.write(line); out.write("\n")
                        }
                    }
                }
                // The rename replaces the queue in one step when it succeeds; the copy fallback
                // overwrites in place, so a failure partway through can leave a partly written
                // file.
                if (!tmp.renameTo(file)) {                 // fallback: copy back
                    tmp.copyTo(file, overwrite = true); tmp.delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "failed to drop $count samples", e)
            }
        }
    }

    /** Delete the whole queue. */
    suspend fun clear() {
        mutex.withLock { runCatching { file.delete() } }
    }

    /** Caller holds the mutex. Returns 0 if the file can't be read. */
    private fun countLines(): Int {
        if (!file.exists()) return 0
        // A read failure reports depth 0 instead of throwing.
        return try { file.bufferedReader().useLines { lines -> lines.count() } } catch (_: Exception) { 0 }
    }

    /** Caller holds the mutex. Keeps only the newest [KEEP_ON_TRIM] lines once the file reaches [MAX_BYTES]. */
    private fun trimIfNeededLocked() {
        // Checked after every append, so the file can exceed MAX_BYTES by up to one batch before
        // trimming; a trim keeps at most 8000 lines whatever their size.
        if (file.length() < MAX_BYTES) return
        try {
            val lines = file.readLines()
            val keep = lines.takeLast(KEEP_ON_TRIM)
            // Every kept line is rewritten with its trailing newline, so later appends still start
            // on a fresh line.
            file.writeText(keep.joinToString("") { it + "\n" })
            Log.w(TAG, "queue full, dropped ${lines.size - keep.size} oldest samples")
        } catch (e: Exception) {
            Log.e(TAG, "failed to trim queue", e)
        }
    }

    companion object {
        private const val TAG = "SampleQueue"
        private const val FILE_NAME = "sample_queue.jsonl"

        // 4 MiB
        private const val MAX_BYTES = 4L * 1024 * 1024

        // Number of newest lines kept when trimming.
        private const val KEEP_ON_TRIM = 8000

        const val BATCH_SIZE = 500
    }
}
