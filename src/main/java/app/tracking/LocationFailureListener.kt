/*
 * Turns a failed location request into the same completion call the successful path uses, handing
 * finishCurrentLocation every value this listener was built with. The atomic and Ref holders are
 * shared objects, so any change finishCurrentLocation makes to them is visible to every other
 * holder of the same references.
 */
package app.tracking

import location.LocationTag
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnFailureListener
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Takes the same state as LocationSuccessListener, so both result paths end through
 * finishCurrentLocation.
 */
internal class LocationFailureListener(
    val cancelled: AtomicBoolean,
    val finished: Ref.BooleanRef,
    val service: PelneTecTrackingService,
    val pendingRetry: AtomicReference<Runnable?>,
    val cancellationSource: CancellationTokenSource,
    val lease: WakeLockDeadline,
    val session: NativeTrackingSession,
    val tag: LocationTag,
    val startedAt: Long,
    val eventType: String,
    val captureSessionId: String,
    val payload: JSONObject,
    val timeoutMs: Long,
    val attemptCount: AtomicInteger,
    val attemptStartedElapsedMs: Long,
) : OnFailureListener {
    /**
     * The exception itself is dropped, so every failure, whatever its type, is reported the same
     * way.
     */
    override fun onFailure(exception: Exception) {
        // A null location with the fixed outcome "request_failed" marks this attempt as ending
        // without a fix.
        PelneTecTrackingService.finishCurrentLocation(
            cancelled = cancelled,
            finished = finished,
            service = service,
            pendingRetry = pendingRetry,
            cancellationSource = cancellationSource,
            lease = lease,
            session = session,
            tag = tag,
            startedAt = startedAt,
            eventType = eventType,
            captureSessionId = captureSessionId,
            payload = payload,
            timeoutMs = timeoutMs,
            attemptCount = attemptCount,
            attemptStartedElapsedMs = attemptStartedElapsedMs,
            location = null,
            outcome = "request_failed",
        )
    }
}
