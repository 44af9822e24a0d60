/*
 * Finishes one capture attempt. Under the database read lock it records the capture with its
 * outcome and timing metrics, then passes any obtained fix on to the service.
 */
package app.tracking

import android.location.Location
import location.LocationTag
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.read
import org.json.JSONObject

internal class PolicyEvaluationTask(
    private val service: PelneTecTrackingService,
    private val trackingKey: LocationTag,
    private val location: Location?,
    private val suppressUpload: Boolean,
    private val session: NativeTrackingSession,
    private val generation: Long,
    private val captureSessionId: String?,
    private val endedAtUtc: Long,
    private val policy: NativeTrackingPolicy,
    private val motion: MotionState,
    private val tag: LocationTag,
    private val eventType: String,
    private val payload: JSONObject,
    private val outcome: String,
    private val startedAtUtc: Long,
    private val providerRequestCount: AtomicInteger,
    private val deadlineMs: Long,
): () -> Unit {
    override fun invoke() { val db = service.db
        // The capture is recorded only while the owner token for trackingKey is current;
        // durationMs is endedAtUtc minus startedAtUtc, so 4500 minus 1200 gives 3300.
        DbLocks.rwLock.read { if (TrackingStorageHelper.isOwnerTokenCurrent(trackingKey)) {CaptureRecorder(service, db).recordCapture(session,eventType,payload,JSONObject().put("outcome",outcome).put("durationMs",endedAtUtc-startedAtUtc).put("providerRequests",providerRequestCount.get()).put("budgetMs",deadlineMs))}}
        // Runs outside the lock and regardless of the owner-token check; a null location or a set
        // suppressUpload skips it.
        if (location != null && !suppressUpload) service.onLocationFix(location, session.toKey().toStorageKey(), session.attendanceRecordId, generation, captureSessionId, endedAtUtc,Instant.now().toString(), policy, motion, tag)
    }
}
