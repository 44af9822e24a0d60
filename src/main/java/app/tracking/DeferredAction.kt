/*
 * Runs a deferred fix-and-stop for one session, but only while the service's epoch and current
 * session key still equal the values captured at scheduling and tracking is on. Whatever happens,
 * the finally block re-arms the deadline alarm and closes and drops the attempt lease.
 */
package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

internal class DeferredAction(
    private val sessionKey: String?,
    private val requestEpoch: Long,
    private val service: PelneTecTrackingService,
    private val attemptLease: WakeLockDeadline,
) : Runnable {
    override fun run() {
        try {
            if (sessionKey != null &&
                requestEpoch == service.epoch &&
                sessionKey == service.sessionKey(service.store.readCredentialOrNull(""))
            ) {
                if (service.store.isTracking()) {
                    // The fix tick runs before the deferred stop, so a last fix is taken while
                    // tracking is still on.
                    service.fixTickRunnable.run()
                    service.runDeferredStop(sessionKey)
                }
            }
        } finally {
            service.rescheduleDeadlineAlarm()
            attemptLease.close()
            service.attemptLeases.remove(attemptLease)
        }
    }
}
