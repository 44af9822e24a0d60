/*
 * Fills the owner-state JSON for a newly started capture session. It resolves the duty day and
 * zone for the attendance record at the start instant, gives the session a fresh random id, bumps
 * the generation and resets per-session fields, so the session begins inactive with unknown motion
 * and no first-fix time.
 */
package app.tracking

import app.tracking.storage.TrackingStorageHelper
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

internal class SessionStartWriter(
    private val database: TrackingDatabase,
    private val session: NativeTrackingSession,
    private val startedAt: Long,
    private val startElapsedMs: Long,
    private val policyVersion: Long,
) : (JSONObject) -> Unit {
    override fun invoke(next: JSONObject) {
        val dutyDay = TrackingStorageHelper.resolveDutyDay(
            database,
            session.ownerKey,
            session.attendanceRecordId,
            Instant.ofEpochMilli(startedAt).toString(),
        )
        next.put("dutyDay", dutyDay.first).put("dutyZone", dutyDay.second)
        // A missing sessionGeneration counts as 0, so the first start writes 1 and each later
        // start adds one.
        next.put("captureSessionId", UUID.randomUUID().toString())
            .put("sessionGeneration", next.optLong("sessionGeneration", 0L) + 1L)
            .put("attendanceRecordId", session.attendanceRecordId)
            .put("startedAt", Instant.ofEpochMilli(startedAt).toString())
            .put("startElapsedMs", startElapsedMs)
            .put("processId", SessionIds.instanceId)
            .put("timeToFirstFixMs", JSONObject.NULL)
            .put("active", false)
            .put("motionState", "unknown")
            .put("policyVersion", policyVersion)
    }
}
