/*
 * Handles the two notification actions for a job alert. The alert JSON is read from the intent
 * first, and nothing happens if it can't be parsed or if the action matches neither case. NOT_NOW
 * hands the notification id to AlertResources.dismissAlert. DISMISSED records the id as handled
 * and cancels its missed-alert work.
 */
package com.pelnetec.pelnetec_mobile.jobalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.jobalert.AlertResources
import app.jobalert.NotificationStateStore
import app.tracking.storage.TrackingStorageHelper

class JobAlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alert = TrackingStorageHelper.jobAlertFromJson(intent.getStringExtra("job_alert_data")) ?: return
        when (intent.action) {
            "com.pelnetec.pelnetec_mobile.JOB_ALERT_NOT_NOW" -> {
                AlertResources.dismissAlert(context.applicationContext, alert.getField("notification_id"), true)
            }
            "com.pelnetec.pelnetec_mobile.JOB_ALERT_DISMISSED" -> {
                val app = context.applicationContext
                val id = alert.getField("notification_id")
                // An empty id is neither recorded as handled nor cancelled.
                if (id.isEmpty()) {
                    return
                }
                val ns = app.applicationContext.getSharedPreferences("pelnetec_job_alert", Context.MODE_PRIVATE)
                NotificationStateStore(ns).markHandled(System.currentTimeMillis(), id)
                AlertResources.cancelMissedWork(app, id)
            }
        }
    }
}
