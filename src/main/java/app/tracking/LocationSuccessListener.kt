package app.tracking

import android.location.Location
import android.os.SystemClock
import location.LocationTag
import com.google.android.gms.tasks.CancellationTokenSource
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Takes the whole capture state so that a null result can rebuild itself as a delayed retry.
 */
internal class LocationSuccessListener(val retryAtElapsedMs: Long, val timeoutMs: Long, val attemptStartedElapsedMs: Long, val startedAt: Long, val tag: LocationTag, val session: NativeTrackingSession, val lease: WakeLockDeadline, val cancellationSource: CancellationTokenSource, val service: PelneTecTrackingService, val eventType: String, val captureSessionId: String, val cancelled: AtomicBoolean, val attemptCount: AtomicInteger, val pendingRetry: AtomicReference<Runnable?>, val finished: Ref.BooleanRef, val payload: JSONObject) : Function1<Location?, Unit> {
    override fun invoke(location: Location?) {
        val handler = service.mainHandler
        if (location != null)
            PelneTecTrackingService.finishCurrentLocation(cancelled, finished, service, pendingRetry, cancellationSource, lease, session, tag, startedAt, eventType, captureSessionId, payload, timeoutMs, attemptCount, attemptStartedElapsedMs, location, "success")
        else if (retryAtElapsedMs >= (timeoutMs + attemptStartedElapsedMs)) {
            PelneTecTrackingService.finishCurrentLocation(cancelled, finished, service, pendingRetry, cancellationSource, lease, session, tag, startedAt, eventType, captureSessionId, payload, timeoutMs, attemptCount, attemptStartedElapsedMs, null, "null_result")
        } else {
            val pending = ServiceCallTask(retryAtElapsedMs, attemptStartedElapsedMs, timeoutMs, startedAt, tag, session, lease, cancellationSource, service, eventType, captureSessionId, cancelled, attemptCount, pendingRetry, finished, payload)
            // Swapping keeps at most one retry pending, and the retry it replaces is removed from
            // the handler.
            val previous = pendingRetry.getAndSet(pending)
            if (previous != null) handler.removeCallbacks(previous)
            // The cancel check comes after the new retry is stored, so a cancel in between clears
            // the slot instead of posting. The delay is clamped: a deadline of 5000 at time 5200
            // runs at once.
            if (cancelled.get()) pendingRetry.getAndSet(null) else
                handler.postDelayed(pending, (retryAtElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        }
    }
}
