package app.tracking

import com.google.android.gms.tasks.CancellationTokenSource
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import location.LocationTag
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import app.tracking.NativeTrackingSession as ActiveSessionRecord

/**
 * A Runnable for one fix attempt, so it can be posted to an executor. The atomics and token source
 * are passed by reference, so the attempt and its caller share them.
 */
internal class ServiceCallTask(
    private val attemptId: Long,
    private val startedAtMs: Long,
    private val timeoutMs: Long,
    private val deadlineAtMs: Long,
    private val dutyContext: LocationTag,
    private val session: ActiveSessionRecord,
    private val lease: WakeLockDeadline,
    private val cancellation: CancellationTokenSource,
    private val service: PelneTecTrackingService,
    private val ownerKey: String,
    private val reason: String,
    private val finished: AtomicBoolean,
    private val attempts: AtomicInteger,
    private val bestFix: AtomicReference<Runnable?>,
    private val state: kotlin.jvm.internal.Ref.BooleanRef,
    private val captureContext: JSONObject,
) : Runnable {

    override fun run() {
        PelneTecTrackingService.runFixAttempt(
            startedAtMs,
            timeoutMs,
            deadlineAtMs,
            attemptId,
            dutyContext,
            session,
            lease,
            cancellation,
            service,
            ownerKey,
            reason,
            finished,
            attempts,
            bestFix,
            state,
            captureContext,
        )
    }
}
