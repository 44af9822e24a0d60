/*
 * Receives pushed job alerts and passes ringing job_assigned alerts to
 * AlertResources.handleIncomingAlert along with the receive time. If anything in that path throws,
 * it falls back to posting a plain notification built from the raw title and body extras, which
 * opens MainActivity.
 */
package com.pelnetec.pelnetec_mobile.jobalert

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.core.CapturePolicy
import app.jobalert.AlertResources
import app.jobalert.KillSwitch
import app.tracking.storage.TrackingStorageHelper
import app.prefs.JsonTimingHelper
import com.pelnetec.pelnetec_mobile.MainActivity
import com.pelnetec.pelnetec_mobile.R

class JobAlertPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val alert = TrackingStorageHelper.jobAlertFromBundle(intent.extras)
            // Other push types and non-ringing alerts end here without any notification.
            if (alert == null || alert.getField("type") != "job_assigned" || alert.getField("ring") != "1") {
                return
            }

            // Skipped only while the app is in the foreground and the kill switch is active;
            // either condition alone still lets the alert through.
            if (CapturePolicy.inForeground && KillSwitch.current?.isActive == true) {
                return
            }

            val app = context.applicationContext
            AlertResources.handleIncomingAlert(
                app,
                alert,
                System.currentTimeMillis(),
            )
        } catch (e: Exception) {
            val app = context.applicationContext
            val ex = intent.extras
            try {
                val title = ex?.getString("title").orEmpty()
                if (title.isEmpty()) return
                val body = ex?.getString("body").orEmpty()

                // Falls back to title + body when notification_id is empty. Masking with
                // Int.MAX_VALUE clears the sign bit, so a hashCode of -5 becomes 2147483643. The
                // same value serves as the PendingIntent request code and the notification id.
                val nid = ex?.getString("notification_id").orEmpty().ifEmpty { title + body }.hashCode().and(Int.MAX_VALUE)
                AlertResources.ensureNotificationChannel(
                    app,
                    JsonTimingHelper.fromJson(null),
                )
                val launchIntent = Intent(app, MainActivity::class.java).apply {
                    // NEW_TASK is required when starting an activity from a receiver's context.
                    // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of
                    // stacking another one.
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    )
                }
                // FLAG_UPDATE_CURRENT refreshes a pending intent already held for this request
                // code, and FLAG_IMMUTABLE is required from Android 12.
                val pending = PendingIntent.getActivity(
                    app,
                    nid,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val pushNotification = NotificationCompat.Builder(app, "pelnetec_notifications")
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build()
                AlertResources.postNotification(app, nid, pushNotification)
            } catch (e1: Exception) {
            }
        }
    }
}
