/*
 * Runs one watchdog check under a lease. If the lease has not expired, it calls onTimeout and then
 * ServiceWatchdog.checkAndRestart, swallowing any throwable. Afterwards it always cancels the
 * scheduled timeout future and calls ServiceWatchdog.finish, which acts only once per cancelled
 * flag.
 */
package app.tracking

import android.content.Context
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

class ExpiryTask(
    private val expiredCheck: () -> Boolean,
    private val onTimeout: ((LeaseHandle) -> Any?)?,
    private val state: LeaseHandle,
    private val context: Context,
    private val source: TriggerType,
    private val future: ScheduledFuture<*>,
    private val cancelled: AtomicBoolean,
    private val listener: ExpiryListener?
) : Runnable {
    override fun run() {
        try {
            if (!expiredCheck()) {
                onTimeout?.invoke(state)
                ServiceWatchdog.checkAndRestart(context, source, expiredCheck, state)
            }
        } catch (_: Throwable) {
        }
        future.cancel(false)
        ServiceWatchdog.finish(cancelled, listener)
    }
}
