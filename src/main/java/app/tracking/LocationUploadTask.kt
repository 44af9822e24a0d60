/*
 * Handles a failed location batch upload when invoked. It applies the upload retry policy to the
 * session key without resetting the failure count, passes the HTTP error to the uploader, and
 * increments the upload attempt count of every point in the batch by id. It then logs one event: a
 * 401 response becomes a critical auth_failed_upload_paused event, and any other status becomes a
 * warning upload_failed event.
 */
package app.tracking

import java.net.HttpURLConnection
import java.util.ArrayList
import org.json.JSONObject

internal class LocationUploadTask(
    private val reporter: LocationUploader,
    private val session: NativeTrackingSession,
    private val config: NativeTrackingPolicy,
    private val result: TrackingHttpResponse,
    private val settings: OwnerStamp,
    private val points: ArrayList<LocationPoint>,
    private val clientBatchId: String,
) : () -> Unit {

    override fun invoke() {
        val db = reporter.dbHelper
        val sessionKey = session.toKey()
        RequestGate.applyRetryPolicy(db, sessionKey, config.upload, result, resetFailures = false, settings)
        reporter.handleHttpError(session, result, "locations")
        val code = result.code
        val ids = points.map(LocationPoint::id)
        reporter.dbHelper.incrementUploadAttempts("kf_tracking_points", ids)
        val event = if (code == HttpURLConnection.HTTP_UNAUTHORIZED) "auth_failed_upload_paused" else "upload_failed"
        val severity = if (event == "auth_failed_upload_paused") "critical" else "warning"
        // The payload names the batch by clientBatchId and keeps only the first 300 characters of
        // the response body.
        val payload = JSONObject()
            .put("clientBatchId", clientBatchId)
            .put("pointCount", points.size)
            .put("statusCode", code)
            .put("message", result.bodyText.take(300))
        reporter.logEvent(session, event, severity, payload)
    }

}
