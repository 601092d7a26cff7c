/*
 * End-to-end tests of the upload path against LocalServer: the foreground collector and the
 * periodic WorkManager worker. On launch the collector sends a heartbeat at once, then flushes the
 * queue every upload period in batches of at most 500 and sends another heartbeat. The worker is
 * enqueued as unique periodic work named "12v-upload". Its result maps the server's status to
 * success, retry or failure.
 */
package cloud.fenrevex.twelvev

import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import cloud.fenrevex.twelvev.data.Collector
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.net.UploadWorker
import cloud.fenrevex.twelvev.stubs.VictronDevices
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)

    @Test
    fun collectorBeatsAtOnceThenFlushesEveryUploadPeriodInBatches() {
        LocalServer().use { server ->
            store.serverUrl = server.url
            store.ingestToken = "secret"
            // A 15 s upload period keeps the wait for the first flush short.
            store.uploadPeriodSec = 15
            // 501 samples force a full batch of 500 plus a batch of one.
            runBlocking { Collector.queue.addAll((1..501).map { sample(it) }) }
            grantScan()
            VictronDevices.bluetoothOn(app)
            launch()
            waitFor("the heartbeat") { server.requests.isNotEmpty() }
            val beat = server.requests.single()
            assertEquals("/api/heartbeat", beat.path)
            assertEquals("Bearer secret", beat.auth)
            // The first heartbeat goes out before any flush, so it reports the full 501 queued.
            assertEquals(501, beat.body.getInt("queueDepth"))

            // The flush is due about 15 s after launch; sleeping 14 s first keeps waitFor's own
            // timeout from running out.
            Thread.sleep(14_000)
            waitFor("the flush") { server.requests.size == 4 }
            assertEquals(listOf("/api/heartbeat", "/api/ingest", "/api/ingest", "/api/heartbeat"), server.requests.map { it.path })
            assertEquals(listOf(500, 1), server.requests.subList(1, 3).map { it.body.getJSONArray("samples").length() })
            // sample(n) is matched by a ts of 1000 + n, so this checks that every sample arrived
            // once and in order across both batches.
            assertEquals((1..501).toList(), server.samples().map { it.getInt("ts") - 1_000 })
            assertEquals(0, Collector.stats.value.queueDepth)
            assertEquals("Uploaded 501 samples", Collector.stats.value.lastUploadMessage)
        }
    }

    @Test
    fun workerIsScheduledAndUploadsTheQueue() {
        launch()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("12v-upload").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // 15 minutes is WorkManager's minimum repeat interval for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)

        LocalServer().use { server ->
            fun doWork() = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().doWork() }
            runBlocking { Collector.queue.add(sample(1)) }
            // With no URL or token set, the worker still reports success rather than retrying.
            assertEquals(ListenableWorker.Result.success(), doWork())
            store.serverUrl = server.url
            store.ingestToken = "secret"
            runBlocking { Collector.queue.clear() }
            // An empty queue also succeeds, and no request reaches the server.
            assertEquals(ListenableWorker.Result.success(), doWork())
            assertTrue(server.requests.isEmpty())

            runBlocking { Collector.queue.add(sample(1)) }
            server.answers += 503 to "{}"
            // A 503 asks for a retry and keeps the sample queued.
            assertEquals(ListenableWorker.Result.retry(), doWork())
            server.answers += 401 to "{}"
            // A 401 is a permanent failure; the sample is still queued for the next run, which
            // gets the default 200.
            assertEquals(ListenableWorker.Result.failure(), doWork())
            assertEquals(ListenableWorker.Result.success(), doWork())
            // The server records the 503 and 401 attempts too, so the same sample appears three
            // times.
            assertEquals(3, server.samples().size)
            assertEquals(0, runBlocking { Collector.queueDepth() })
        }
    }
}
