/*
 * Wraps one location-fix attempt as a Runnable. Running it passes every captured value to
 * PelneTecTrackingService.runFixAttempt. The cancellation flag, the attempt counter, the
 * pending-retry slot and the finished flag are shared mutable objects. Changes made through them
 * are therefore visible to every holder of the same instances.
 */
package app.tracking

import com.google.android.gms.tasks.CancellationTokenSource
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import location.LocationTag
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class ServiceCallTask(
    private val retryAtElapsedMs: Long,
    private val attemptStartedElapsedMs: Long,
    private val timeoutMs: Long,
    private val startedAtMs: Long,
    private val tag: LocationTag,
    private val session: NativeTrackingSession,
    private val lease: WakeLockDeadline,
    private val cancellation: CancellationTokenSource,
    private val service: PelneTecTrackingService,
    private val eventType: String,
    private val captureSessionId: String,
    private val cancelled: AtomicBoolean,
    private val attempts: AtomicInteger,
    private val pendingRetry: AtomicReference<Runnable?>,
    private val finished: kotlin.jvm.internal.Ref.BooleanRef,
    private val payload: JSONObject,
) : Runnable {

    override fun run() {
        // The argument order differs from the constructor order: retryAtElapsedMs moves from first
        // place to fourth, so keep that mapping when editing either list.
        PelneTecTrackingService.runFixAttempt(
            attemptStartedElapsedMs,
            timeoutMs,
            startedAtMs,
            retryAtElapsedMs,
            tag,
            session,
            lease,
            cancellation,
            service,
            eventType,
            captureSessionId,
            cancelled,
            attempts,
            pendingRetry,
            finished,
            payload,
        )
    }
}
