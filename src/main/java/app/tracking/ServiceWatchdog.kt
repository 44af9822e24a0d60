/*
 * Decides whether the tracking service should be running and launches it when it should be but is
 * not, all under an 8-second lease. scheduleCheck arms the lease, schedules a TaskRunner at its
 * deadline and queues an ExpiryTask on a one-thread executor; that task calls checkAndRestart and
 * then finish. checkAndRestart returns NOTHING as soon as the lease expires between steps.
 * Otherwise it schedules an upload when drains are pending, picks an outcome from tracking state,
 * the live instance, a policy flag and a 30-second restart cooldown, and logs it.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.tasks2.TaskRunner
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object ServiceWatchdog {
    /**
     * The lease is counted from scheduleCheck, so time spent waiting in the executor queue uses it
     * up.
     */
    private const val timeoutMs = 8_000L
    /**
     * One worker with a queue of four: at most five checks are held at once, and any further one
     * is rejected.
     */
    private val executor = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, ArrayBlockingQueue(4), NamedThreadFactory(4)
    )
    /**
     * Cancelled timeout futures leave the queue at once instead of waiting out their delay.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1, NamedThreadFactory(3)).apply { removeOnCancelPolicy = true }
    private val pendingCount = AtomicInteger(0)
    /**
     * Elapsed-realtime moment before which no restart is attempted. It starts at 0 and moves
     * forward only after a RESTARTED outcome.
     */
    private val nextRestartAllowedAtMs = AtomicLong(0)

    /**
     * Volatile so a replacement launcher set on one thread is seen by the watchdog threads.
     */
    @Volatile
    var launcher: (Context, Intent) -> Unit = CaptureKeyNative

    fun checkAndRestart(
        context: Context,
        source: TriggerType,
        expired: () -> Boolean,
        s3: LeaseHandle?,
    ): WatchdogOutcome {
        val ctx = context.applicationContext
        // use closes the database on every exit, including the early NOTHING returns, which also
        // skip logging.
        return TrackingDatabase(ctx, SecurePrefsProvider(ctx, 0)).use { database ->
            val applicationContext = ctx
            val ledger = TrackingCoordinator.helpers.getLedger(applicationContext).store
            // check again
            if (expired()) return WatchdogOutcome.NOTHING
            // A failed read counts as no pending drains, so no upload is scheduled and DRAINED
            // cannot result.
            val hasRows = try {
                ledger.hasPendingDrains(database)
            } catch (_: Exception) {
                false
            }
            // check again
            if (expired()) return WatchdogOutcome.NOTHING
            if (hasRows) {
                NativeCredentials.scheduleUpload(applicationContext, expired, s3)
            }
            // check again
            if (expired()) return WatchdogOutcome.NOTHING
            // A failed read counts as not tracking, which leads to DRAINED or NOTHING without any
            // restart.
            val isTracking = try {
                ledger.isTracking()
            } catch (_: Exception) {
                false
            }
            // check again
            if (expired()) return WatchdogOutcome.NOTHING
            val lifecycleState = ledger.stateLabel()
            val running = ledger.isRunning()
            // Example: a restart at elapsed 100_000 sets the cooldown to 130_000. A check at
            // 120_000 with no service instance returns ALIVE without launching. A check at 131_000
            // launches again, unless the flag is disabled or the lease has expired.
            val action = if (!isTracking) {
                if (hasRows) WatchdogOutcome.DRAINED else WatchdogOutcome.NOTHING
            } else if (PelneTecTrackingService.instance != null) {
                WatchdogOutcome.ALIVE
            } else {
                val flag = source.flag
                // A null flag means this trigger is not gated by any policy flag.
                if (flag != null && !DeviceState.isPolicyFlagEnabled(applicationContext, flag)) {
                    WatchdogOutcome.STOOD_DOWN
                } else if (SystemClock.elapsedRealtime() < nextRestartAllowedAtMs.get()) {
                    WatchdogOutcome.ALIVE
                } else if (expired()) {
                    WatchdogOutcome.NOTHING
                } else if (startService(applicationContext, source, database, ledger)) {
                    WatchdogOutcome.RESTARTED
                } else {
                    WatchdogOutcome.BLOCKED
                }
            }
            if (action == WatchdogOutcome.RESTARTED) {
                nextRestartAllowedAtMs.set(SystemClock.elapsedRealtime() + 30_000L)
            }
            logOutcome(database, ledger, source, action, lifecycleState, running, applicationContext)
            action
        }
    }

    /**
     * Returns true once the check is queued. When the executor rejects it, the timeout future is
     * cancelled and finish runs immediately, so the listener still hears back once and
     * pendingCount stays balanced.
     */
    internal fun scheduleCheck(
        context: Context,
        source: TriggerType,
        listener: ExpiryListener?,
        onTimeout: TrackingCallback2?,
    ): Boolean {
        val ctx = context.applicationContext
        val cancelled = AtomicBoolean(false)
        // The deadline is now plus 8_000 ms, so 50_000 becomes 58_000. The lease shares the
        // cancelled flag that finish sets.
        val state = LeaseHandle(SystemClock.elapsedRealtime() + timeoutMs, cancelled)
        pendingCount.incrementAndGet()
        // A TaskRunner with the same flag and listener is scheduled for the lease deadline on the
        // separate scheduler thread.
        val future = scheduler.schedule(
            TaskRunner(27, cancelled, listener),
            timeoutMs,
            TimeUnit.MILLISECONDS,
        )
        return try {
            executor.execute(
                ExpiryTask(
                    state::expired,
                    onTimeout,
                    state,
                    ctx,
                    source,
                    future,
                    cancelled,
                    listener,
                )
            )
            true
        } catch (_: RejectedExecutionException) {
            future.cancel(false)
            finish(cancelled, listener)
            false
        }
    }

    fun finish(cancelled: AtomicBoolean, listener: ExpiryListener?) {
        // Only the first caller per flag proceeds, so the listener runs and the count drops once
        // even if several paths reach here.
        if (!cancelled.compareAndSet(false, true)) return
        try {
            listener?.onFinished()
        } catch (_: Throwable) {
        } finally {
            pendingCount.decrementAndGet()
        }
    }

    /**
     * Any Exception from the launcher is logged as a critical service_start_blocked event, with
     * its message cut to 300 characters. It then becomes false, which checkAndRestart reports as
     * BLOCKED.
     */
    private fun startService(
        context: Context,
        source: TriggerType,
        ledger: TrackingDatabase,
        store: CredentialStore,
    ): Boolean =
        try {
            launcher.invoke(
                context, Intent(context, PelneTecTrackingService::class.java).setAction("com.pelnetec.pelnetec_mobile.tracking.START").putExtra("trigger_type", source.wire)
            )
            true
        } catch (e: Exception) {
            logEvent(
                ledger,
                store,
                "service_start_blocked",
                "critical",
                JSONObject()
                    .put("triggerType", source.wire)
                    .put("exception", e.javaClass.simpleName)
                    .put("error", (e.localizedMessage ?: e.toString()).take(300))
            )
            false
        }

    private fun logOutcome(
        ledger: TrackingDatabase,
        store: CredentialStore,
        source: TriggerType,
        outcome: WatchdogOutcome,
        lifecycleState: String?,
        running: Boolean,
        context: Context,
    ) {
        // WATCHDOG triggers log every outcome. Other triggers log only RESTARTED and STOOD_DOWN,
        // so ALIVE, DRAINED, BLOCKED and NOTHING leave no entry here.
        when (source) {
            TriggerType.WATCHDOG -> logEvent(
                ledger,
                store,
                "watchdog_checked",
                "info",
                JSONObject().put("alive", PelneTecTrackingService.instance != null).put("action", outcome.wire).put("lifecycleState", lifecycleState).put("running", running).put("flagEnabled", DeviceState.isPolicyFlagEnabled(context, "watchdog"))
            )

            else -> when (outcome) {
                WatchdogOutcome.RESTARTED -> logEvent(ledger, store, "service_resurrection_attempted", "warning", JSONObject().put("triggerType", source.wire).put("lifecycleState", lifecycleState))
                WatchdogOutcome.STOOD_DOWN -> logEvent(
                    ledger,
                    store,
                    "wake_stood_down",
                    "info",
                    JSONObject().put("triggerType", source.wire).put("flag", source.flag).put("lifecycleState", lifecycleState)
                )

                else -> Unit
            }
        }
    }

    private fun logEvent(
        ledger: TrackingDatabase,
        store: CredentialStore,
        eventType: String,
        severity: String,
        payload: JSONObject,
    ) {
        // Tags the payload with the engine name and attaches the key and attendance id from a
        // stored credential when one is found, otherwise nulls. Every exception is swallowed, so
        // logging cannot break the check.
        try {
            val store = store.readCredentialOrNull("")
            TrackingDatabase.insertHealthEvent(
                ledger,
                store?.toKey(),
                eventType,
                severity,
                payload.put("engine", "native_android_v1"),
                store?.attendanceRecordId
            )
        } catch (_: Exception) {
        }
    }
}
