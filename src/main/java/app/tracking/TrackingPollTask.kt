/*
 * Runnable that reposts itself on the service's main handler, so the same instance keeps its loop
 * going. Mode 0 repeats at the heartbeat interval. Mode 1 runs every 15 minutes while an owner key
 * is set. Any other mode asks for a stationary fresh fix once its deadline has passed.
 */
package app.tracking

import android.os.SystemClock
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

class TrackingPollTask(val service: PelneTecTrackingService, val mode: Int) : Runnable {
    override fun run() {
        when (this.mode) {
            0 -> {
                service.runOnEventExecutor(TrackingServiceAction(service, 6))
                val handler = service.mainHandler
                val cfg = service.store.readCredentialOrNull("")
                // Heartbeat interval in seconds, never below 60.
                var interval = 120
                // Example: a heartbeatInterval of 30 becomes 60 seconds and 300 stays 300; a
                // missing key keeps 120.
                if (cfg != null) { interval = JSONObject(cfg.configJson).optInt("heartbeatInterval", 120); interval = maxOf(60, interval) }
                handler.postDelayed(this, (interval * 1000).toLong())
            }
            1 -> {
                if (service.ownerKey != null) {
                    service.postHealthEvent(null)
                    service.mainHandler.postDelayed(this, 900_000L)
                }
            }
            else -> {
                // Checks and moves the deadline under the service lock. Any failed condition
                // returns without reposting, which ends this loop.
                val deadline: Long = synchronized(service) {
                    if (!service.trackingActive) return
                    val tracker = service.motionTracker
                    val stamp = service.fixDeadlineElapsedMs
                    if (tracker?.state != MotionState.STATIONARY ||
                        service.pauseReason != null ||
                        PelneTecTrackingService.stopRequested ||
                        stamp == null ||
                        SystemClock.elapsedRealtime() < stamp
                    ) return
                    (SystemClock.elapsedRealtime() + service.policy.capture.stationaryFreshFixEveryMs).also { service.fixDeadlineElapsedMs = it }
                }
                service.startLocationAttempt("stationary_fresh_fix")
                // Removing before posting leaves at most one pending copy of this runnable. The
                // delay is at least 1 ms.
                service.mainHandler.removeCallbacks(this)
                service.mainHandler.postDelayed(
                    this,
                    (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                )
            }
        }
    }
}
