/*
 * Tests DeviceStore's device records and settings, and the file-backed SampleQueue. Devices are
 * keyed by upper-case MAC, and keys are stored as normalised lowercase hex. The queue is a
 * JSON-lines file: depth counts lines, while peek skips lines that fail to parse. Once the file
 * passes its size cap, it keeps only its newest lines.
 */
package cloud.fenrevex.twelvev.data

import cloud.fenrevex.twelvev.AppTestBase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreAndQueueTest : AppTestBase() {

    private val store get() = DeviceStore.get(app)

    @Test
    fun storeValidatesKeysAndKeysDevicesByUpperCaseMac() {
        // An unparseable key makes saveDevice return false and store nothing.
        assertFalse(store.saveDevice("aa:00:00:00:00:01", "Bank", "not a key"))
        assertNull(store.device("AA:00:00:00:00:01"))

        // The label is trimmed and the key loses its separators and case.
        assertTrue(store.saveDevice("aa:00:00:00:00:01", " Bank ", " AF:F4:D0:99:5B:7D:1E:17 6C0C33ECB9E70DCD "))
        assertEquals(DeviceStore.Device("AA:00:00:00:00:01", "Bank", "aff4d0995b7d1e176c0c33ecb9e70dcd"), store.device("aa:00:00:00:00:01"))
        assertEquals(0xAF.toByte(), store.keyFor("aa:00:00:00:00:01")!![0])
        assertEquals("Bank", store.labelFor("Aa:00:00:00:00:01"))

        // A blank label is stored as null, and a null key clears the saved one.
        assertTrue(store.saveDevice("AA:00:00:00:00:01", " ", null))
        assertEquals(DeviceStore.Device("AA:00:00:00:00:01", null, null), store.device("AA:00:00:00:00:01"))
        store.saveDevice("0A:00:00:00:00:02", null, null)
        // Devices come back sorted by MAC.
        assertEquals(listOf("0A:00:00:00:00:02", "AA:00:00:00:00:01"), store.devices().map { it.mac })
        store.removeDevice("aa:00:00:00:00:01")
        assertEquals(listOf("0A:00:00:00:00:02"), store.devices().map { it.mac })
    }

    @Test
    fun storeIsConfiguredOnceATokenIsSet() {
        assertFalse(store.isConfigured)
        // A blank server URL falls back to the default.
        store.serverUrl = " "
        assertEquals("https://ingest.example/12v", store.serverUrl)
        store.ingestToken = "t"
        assertTrue(store.isConfigured)
    }

    private fun queue() = SampleQueue(app)

    @Test
    fun queueKeepsOrderDropsOldestAndSkipsBadLines() = runBlocking {
        val q = queue()
        q.addAll((1..3).map { sample(it) })
        // Writes a corrupt line straight into the queue file, between samples 3 and 4.
        File(app.filesDir, "sample_queue.jsonl").appendText("{broken\n")
        q.add(sample(4))
        // Depth counts the corrupt line, so it is 5, while peek skips it.
        assertEquals(5, q.depth())
        assertEquals(listOf(1, 2), q.peek(2).map { it.getInt("ts") - 1_000 })
        q.drop(2)
        assertEquals(listOf(3, 4), q.peek(10).map { it.getInt("ts") - 1_000 })
        // Samples 3 and 4 remain, and the corrupt line is still counted between them.
        assertEquals(3, q.depth())
        q.drop(10)
        assertEquals(0, q.depth())
        assertTrue(q.peek(10).isEmpty())
    }

    @Test
    fun queueTrimsToItsNewestLinesPastItsSizeCap() = runBlocking {
        val q = queue()
        val label = "x".repeat(400)
        q.addAll((1..6_000).map { sample(it, label) })
        assertEquals(6_000, q.depth())
        q.addAll((6_001..9_000).map { sample(it, label) })
        // The 6,000 padded samples fit under the cap; adding 3,000 more trims the file to the
        // newest 8,000, so the oldest left is 9,000 − 8,000 + 1 = 1,001.
        assertEquals(8_000, q.depth())
        assertEquals(1_001, q.peek(1).single().getInt("ts") - 1_000)
    }
}
