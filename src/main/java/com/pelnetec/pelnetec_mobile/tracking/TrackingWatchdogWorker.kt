/*
 * Runs TrackingWatchdogJob as a WorkManager coroutine worker on the IO dispatcher and returns
 * whatever result that job's doWork produces.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.tracking.TrackingWatchdogJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackingWatchdogWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TrackingWatchdogJob(this@TrackingWatchdogWorker).doWork()
    }
}
