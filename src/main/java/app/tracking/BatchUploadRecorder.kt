/*
 * Records the result of an upload that succeeded. When invoked, it first applies the retry policy
 * with failures reset, then writes one row for the batch into kf_upload_batches. It then logs an
 * upload_success event with the point, stored and quarantined counts. A warning event follows only
 * when some points were quarantined.
 */
package app.tracking

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import org.json.JSONObject

internal class BatchUploadRecorder(
    private val store: LocationUploader,
    private val scope: NativeTrackingSession,
    private val config: NativeTrackingPolicy,
    private val uploadResult: TrackingHttpResponse,
    private val logSink: OwnerStamp,
    private val batchId: String,
    private val points: ArrayList<LocationPoint>,
    private val storedPoints: List<LocationPoint>,
    private val quarantinedPoints: List<LocationPoint>,
    private val reasonCounts: IngestAck,
) : Function0<Unit> {

    override fun invoke() {
        RequestGate.applyRetryPolicy(
            store.dbHelper, scope.toKey(), config.upload, uploadResult,
            resetFailures = true, epoch = logSink,
        )
        val dbHelper = store.dbHelper
        val responseCode = uploadResult.code
        val values = ContentValues()
        values.put("client_batch_id", batchId)
        values.put("point_count", points.size)
        // An empty points list gives null here and in the next line, so both time columns are
        // stored as null.
        values.put("first_recorded_at", points.firstOrNull()?.recordedAt)
        values.put("last_recorded_at", points.lastOrNull()?.recordedAt)
        // Both timestamps come from separate Instant.now() calls, so they can differ by a few
        // microseconds.
        values.put("created_locally_at", Instant.now().toString())
        values.put("uploaded_at", Instant.now().toString())
        values.put("response_code", responseCode)
        // On a constraint conflict the existing row is replaced instead of the insert failing.
        dbHelper.writableDatabase.insertWithOnConflict(
            "kf_upload_batches",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        store.logEvent(
            scope,
            "upload_success",
            "info",
            JSONObject()
                .put("clientBatchId", batchId)
                .put("pointCount", points.size)
                .put("storedCount", storedPoints.size)
                .put("quarantinedCount", quarantinedPoints.size),
        )
        if (quarantinedPoints.isNotEmpty()) {
            // The reasons object counts how often each value appears in rejectedUuids, so values
            // [a, a, b] become {a: 2, b: 1}.
            store.logEvent(
                scope,
                "points_quarantined",
                "warning",
                JSONObject()
                    .put("clientBatchId", batchId)
                    .put("count", quarantinedPoints.size)
                    .put(
                        "reasons",
                        JSONObject(
                            reasonCounts.rejectedUuids.values.groupingBy { it }
                                .eachCount(),
                        ),
                    ),
            )
        }
    }
}
