package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

// Records a capture event for the service; variant 0 logs an attempt, any other value a start.
internal class CaptureEventTask(
    val service: PelneTecTrackingService,
    val session: NativeTrackingSession,
    val payload: JSONObject,
    val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            // Every call builds a fresh recorder from the service and its db.
            0 -> CaptureRecorder(service, service.db).recordCapture(session, "capture_attempt", payload)
            else -> CaptureRecorder(service, service.db).recordCapture(session, "capture_start", payload)
        }
    }
}
