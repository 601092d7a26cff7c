package cloud.fenrevex.twelvev.net

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import cloud.fenrevex.twelvev.data.DeviceStore
import cloud.fenrevex.twelvev.data.SampleQueue
import java.util.concurrent.TimeUnit

/**
 * Opportunistic, fixed-cadence buffered upload. This worker is the safety net for when the app
 * process isn't running — it catches up the offline queue.
 * Runs as a 15-min periodic request, gated on the network type chosen from the metered toggle.
 */
class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = DeviceStore.get(applicationContext)
        // Success, not failure, so the periodic work stays scheduled and picks up once setup is
        // done.
        if (!store.isConfigured) return Result.success()   // nothing to do until setup

        val queue = SampleQueue(applicationContext)
        // An empty queue counts as success, so no network call is made.
        if (queue.depth() == 0) return Result.success()

        val uploader = Uploader(store, queue)
        val outcome = uploader.flush()
        return when {
            outcome.ok -> Result.success()
            // failure() ends only this run; periodic work is still rescheduled for the next
            // interval.
            outcome.fatal -> Result.failure()              // fatal — retrying won't help
            else -> Result.retry()                         // transient — back off and try later
        }
    }

    companion object {
        private const val WORK_NAME = "12v-upload"

        /** Keep the background upload safety net scheduled; the network constraint is chosen here. */
        fun schedule(context: Context) {
            val store = DeviceStore.get(context)
            val constraints = Constraints.Builder()
                // respect the "metered-friendly" toggle; otherwise wait for an unmetered link.
                .setRequiredNetworkType(
                    if (store.uploadOnMetered) NetworkType.CONNECTED else NetworkType.UNMETERED,
                )
                .build()
            // Fifteen minutes is WorkManager's minimum periodic interval; a shorter value would be
            // raised to it.
            val req = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // Under UPDATE, an existing schedule keeps its timing but takes the new constraints,
            // so flipping the metered toggle and calling schedule again takes effect without a
            // duplicate worker.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
