/*
 * Reacts only to BOOT_COMPLETED. It asks ServiceWatchdog for a check tagged BOOT, with the
 * completion CapturePolicy gives for this receiver and no extra callback.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.CapturePolicy
import app.tracking.ServiceWatchdog
import app.tracking.TriggerType

class TrackingBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        ServiceWatchdog.scheduleCheck(
            context.applicationContext,
            TriggerType.BOOT,
            CapturePolicy.completionFor(this),
            null,
        )
    }
}
