package app.tracking

import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import com.pelnetec.pelnetec_mobile.tracking.TrackingWatchdogWorker
import java.util.concurrent.TimeUnit

/** The periodic watchdog: every 15 minutes, the shortest period WorkManager allows. */
internal class TrackingWatchdogRequestBuilder {
    fun build(): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<TrackingWatchdogWorker>(15, TimeUnit.MINUTES).addTag("kf_native_tracking_watchdog").build()
}
