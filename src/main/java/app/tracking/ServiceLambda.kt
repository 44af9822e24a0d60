/*
 * A two-argument function whose action is chosen by call. The value 0 registers a wake-lock lease
 * and queues a DeferredAction on the event executor. Any other value arms a delayed stop deadline.
 * Both arguments are untyped and cast inside each branch, so the wrong types cause a
 * ClassCastException.
 */
package app.tracking

import app.jobalert.AlertTask
import android.os.SystemClock
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import app.tracking.timing.JsonTimingHelper

internal class ServiceLambda(
    private val service: PelneTecTrackingService,
    private val call: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(
        first: Any?,
        second: Any?,
    ): Any? {
        when (call) {
            0 -> {
                val lease = first as WakeLockDeadline
                val armed = second as DeadlineToken
                service.attemptLeases.add(lease)
                try {
                    // If the executor rejects the task, the lease is closed and unregistered so it
                    // is not left held.
                    service.eventExecutor.execute(
                        DeferredAction(
                            armed.ownerKey,
                            armed.epoch,
                            service,
                            lease,
                        ),
                    )
                } catch (error: Exception) {
                    lease.close()
                    service.attemptLeases.remove(lease)
                }
                return Unit
            }

            else -> {
                val delayMs = first as Long
                val callback = second as Runnable
                val ownerKey = service.ownerKey
                val deadlineAtMs = JsonTimingHelper.toDeadlineElapsedMs(delayMs.toBigInteger(),
                    service.db.receipts,
                )
                // The stop callback and its elapsed-time deadline are stored, and the alarm is
                // rescheduled, before the handler task is posted.
                service.deferredStop = callback
                service.activeDeadline = deadlineAtMs
                service.rescheduleDeadlineAlarm()
                val action = AlertTask(service, ownerKey, deadlineAtMs, 1)
                service.delayedTask = action
                // The sum is computed in BigInteger and capped at Long.MAX_VALUE, so a very large
                // delay cannot overflow into a time in the past.
                val handleAtUptimeMs = SystemClock.uptimeMillis()
                    .toBigInteger()
                    .add(delayMs.toBigInteger())
                    .min(Long.MAX_VALUE.toBigInteger())
                    .toLong()
                service.mainHandler.postAtTime(action, handleAtUptimeMs)
                return Unit
            }
        }
    }
}
