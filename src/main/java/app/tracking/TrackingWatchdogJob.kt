/*
 * Runs the service watchdog check from a WorkManager worker under the WATCHDOG trigger.
 */
package app.tracking

import androidx.work.ListenableWorker
import com.pelnetec.pelnetec_mobile.tracking.TrackingWatchdogWorker

internal class TrackingWatchdogJob(private val worker: TrackingWatchdogWorker) {
    // Failures are swallowed; the watchdog run always reports success.
    suspend fun doWork(): ListenableWorker.Result {
        runCatching {
            // The stop check is passed as a lambda, so it reads worker.isStopped each time it is
            // invoked.
            ServiceWatchdog.checkAndRestart(worker.applicationContext, TriggerType.WATCHDOG, { worker.isStopped }, null)
        }
        return ListenableWorker.Result.success()
    }
}
