/*
 * Runs as WorkManager job and posts the missed-alert notification, passing both the run time and
 * the time the alert was posted.
 */
package com.pelnetec.pelnetec_mobile.jobalert

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.jobalert.AlertResources
import app.tracking.storage.TrackingStorageHelper

class JobAlertMissedWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        // Missing or unparseable alert data ends with success, so WorkManager does not retry the
        // job.
        val alert = (inputData.keyValueMap["alert"] as? String)
            .let { TrackingStorageHelper.jobAlertFromJson(it) } ?: return Result.success()
        // Reading the raw map lets an absent or non-Long value fall back to now.
        val scheduledAtMs = inputData.keyValueMap["posted_at"] as? Long ?: System.currentTimeMillis()
        AlertResources.showMissedAlert(
            applicationContext,
            alert,
            System.currentTimeMillis(),
            scheduledAtMs,
        )
        return Result.success()
    }
}
