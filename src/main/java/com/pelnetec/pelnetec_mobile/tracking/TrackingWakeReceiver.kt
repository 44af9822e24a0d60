/*
 * Maps wake broadcasts to a TriggerType and asks ServiceWatchdog for a check with that trigger,
 * this receiver's completion and a TrackingCallback2 holding the intent. WAKE_RETRY, a null intent
 * and any unlisted action give no trigger and return without scheduling anything.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.core.CapturePolicy
import app.tracking.ServiceWatchdog
import app.tracking.TrackingCallback2
import app.tracking.TriggerType

class TrackingWakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        val trigger = (if (action == "com.pelnetec.pelnetec_mobile.tracking.WAKE_RETRY") {
            null
        } else if (intent == null) {
            null
        } else {
            action?.let {
                when (it) {
                    "android.intent.action.MY_PACKAGE_REPLACED" -> TriggerType.PACKAGE_REPLACED
                    "com.pelnetec.pelnetec_mobile.tracking.WAKE_ACTIVITY" -> TriggerType.PENDING_INTENT_ACTIVITY
                    "com.pelnetec.pelnetec_mobile.tracking.WAKE_LOCATION" -> TriggerType.PENDING_INTENT_LOCATION
                    else -> null
                }
            }
        }) ?: return
        val app = context.applicationContext
        // intent!! cannot fail here, because a null intent gives a null trigger and has already
        // returned above.
        ServiceWatchdog.scheduleCheck(app, trigger, CapturePolicy.completionFor(this), TrackingCallback2(trigger, this, app, intent!!))
    }
}
