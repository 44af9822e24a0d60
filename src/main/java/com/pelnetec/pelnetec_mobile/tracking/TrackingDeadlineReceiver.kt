/*
 * Handles the tracking deadline alarm under a 75-second partial wake lock wrapped in a
 * WakeLockDeadline scope. With no current DeadlineAlarm, the scope goes to a ServiceWatchdog check
 * tagged DEADLINE. Otherwise the alarm's fireIfDue takes it.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import app.core.CapturePolicy
import app.scanner.AlertStopRunnable
import app.tasks2.RemovalFailureListener
import app.tracking.DeadlineAlarm
import app.tracking.ServiceWatchdog
import app.tracking.TriggerType
import app.tracking.WakeLockDeadline
import plugin.callbacks.SwitchedCallback

class TrackingDeadlineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "com.pelnetec.tracking.DEADLINE") return
        val deadline = DeadlineAlarm.current
        // Built only when an alarm exists, and its ownerKey is read under the alarm's own lock.
        val fatal = deadline?.let { manager -> SwitchedCallback(7, manager, synchronized(manager) { manager.deadline?.ownerKey }) }
        val stopper = AlertStopRunnable(2, fatal)
        val wakeLock = context.getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:tracking-attempt")
        // Not reference-counted, so a single release frees it however often it was acquired. The
        // timeout on acquire releases it after 75 s even if it is never closed.
        wakeLock.setReferenceCounted(false)
        wakeLock.acquire(75_000L)
        val scope = WakeLockDeadline(wakeLock, SystemClock.elapsedRealtime(), 75_000L, stopper)
        scope.logEvent("acquired", false)
        if (deadline == null) {
            ServiceWatchdog.scheduleCheck(
                context.applicationContext,
                TriggerType.DEADLINE,
                RemovalFailureListener(5, CapturePolicy.completionFor(this), scope),
                null,
            )
            return
        }
        try {
            // fireIfDue reports whether it fired and handed the wake lock on; otherwise, or on an
            // exception, the scope is closed here.
            val fired = deadline.fireIfDue(intent, scope)
            if (!fired) scope.close()
        } catch (e: Exception) {
            scope.close()
        }
    }
}
