/*
 * Turns capture events and HTTP upload attempts into stored measurement events, lists an owner's
 * stored duty days, and exports one duty day to a JSON file in the cache directory. Capture and
 * HTTP paths both end in writeMeasurementEvent, which swallows storage failures. A failure is
 * remembered in the process-wide coverageGapReasons map, keyed by the owner's storage key, and
 * reported as a coverage_gap event before that owner's next write. Export runs in two phases.
 * First it holds the write lock and the shared DbLocks.lock to purge a day containing unparseable
 * rows. Then it holds only the read lock to build and write the file.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.JsonWriter
import app.tracking.health.HealthUtils
import app.tracking.maintenance.rebuildDutyDay
import app.tracking.maintenance.pruneExpired
import app.tracking.maintenance.recordCheckpoint
import app.tracking.maintenance.markCorrupt
import app.tracking.storage.TrackingStorageHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class CaptureRecorder(
    private val context: Context,
    private val database: TrackingDatabase,
) {
    /**
     * The session supplies both the owner key and the attendance record id; extra defaults to an
     * empty object, so only capture fields and device state are added.
     */
    fun recordCapture(session: NativeTrackingSession, type: String, capture: JSONObject, extra: JSONObject = JSONObject()) {
        recordOwnerCapture(session.ownerKey, session.attendanceRecordId, type, capture, extra)
    }

    /** Records a capture event enriched with the app build and the current battery state. */
    fun recordOwnerCapture(
        owner: Credentials,
        attendanceRecordId: String,
        type: String,
        capture: JSONObject,
        extra: JSONObject,
    ) {
        // Rebuilding from extra.toString() copies the caller's object, so it is not mutated.
        // Capture fields put afterwards replace same-named keys from extra, and optLong stores 0
        // when a field is missing. A missing timeToFirstFixMs becomes JSONObject.NULL because
        // putting a Kotlin null would drop the key.
        val event = JSONObject(extra.toString())
            .put("captureSessionId", capture.opt("captureSessionId"))
            .put("sessionGeneration", capture.optLong("sessionGeneration"))
            .put("startedAt", capture.opt("startedAt"))
            .put("timeToFirstFixMs", capture.opt("timeToFirstFixMs")?.takeUnless { it == JSONObject.NULL } ?: JSONObject.NULL)
            .put("policyVersion", capture.optLong("policyVersion"))
            .put("appBuild", HealthUtils.getVersionCodeLong(context))
        // With a null receiver nothing is registered; the call only returns the sticky battery
        // intent, which can be null, hence the -1 fallbacks.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra("level", -1) ?: -1
        val scale = battery?.getIntExtra("scale", -1) ?: -1
        val plugged = battery?.getIntExtra("plugged", -1) ?: -1
        // Percent is level scaled to 100: level 45 with scale 50 gives 90.0. A missing level or a
        // non-positive scale yields null. A plugged value of 0 means running on battery (false),
        // any other value true, and a missing one null.
        event.put("batteryPercent", if (level >= 0 && scale > 0) level * 100.0 / scale else JSONObject.NULL)
            .put("plugged", if (plugged < 0) JSONObject.NULL else plugged != 0)
            .put("charging", HealthUtils.powerState(context).second ?: JSONObject.NULL)
        // Stamps the event with wall-clock ISO time and monotonic elapsed time; no owner stamp is
        // passed, so no staleness check applies.
        writeMeasurementEvent(
            owner,
            type,
            Instant.now().toString(),
            SystemClock.elapsedRealtime(),
            event,
            attendanceRecordId,
            null,
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun queryDutyDays(session: Credentials): ArrayList<Map<String, Any?>> {
        // Expired data is pruned before listing, so expired days are not returned.
        database.pruneExpired()
        val query = TrackingDatabase.ownerSelection(session)
        // query.second holds the employee, tenant and installation arguments. Rows come newest day
        // first, and each becomes a MeasurementExporter built under DbLocks.lock and reduced to
        // its summary map.
        return DbLocks.rwLock.read {
            database.readableDatabase.rawQuery(
                "SELECT duty_day FROM kf_tracking_day_aggregates WHERE employee_id = ? AND tenant_id = ? AND installation_id = ? ORDER BY duty_day DESC",
                query.second,
            ).use { result ->
                generateSequence {
                    // The sequence stops when the cursor is exhausted; toCollection consumes it
                    // fully inside use, before the cursor is closed.
                    if (!result.moveToNext()) null
                    else synchronized(DbLocks.lock) { MeasurementExporter(database, session, result.getString(0)) }
                }.map { TrackingStorageHelper.toMap(it.captureSummary()) }.toCollection(ArrayList())
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun exportMeasurements(session: Credentials, dutyDay: String, gate: () -> Boolean): String {
        // Checks only the yyyy-mm-dd shape and throws IllegalArgumentException otherwise. That
        // shape also keeps the export file name matching exportFileNamePattern.
        require("""\d{4}-\d{2}-\d{2}""".toRegex().matches(dutyDay))
        database.pruneExpired()
        DbLocks.rwLock.write {
            synchronized(DbLocks.lock) {
                val query = TrackingDatabase.ownerSelection(session)
                val db = database.writableDatabase
                // Rows that can no longer be parsed are collected so the day can be purged.
                val corruptIds = db.rawQuery(
                    "SELECT * FROM kf_tracking_measurements WHERE employee_id = ? AND tenant_id = ? AND installation_id = ? " +
                        "AND duty_day = ? AND corrupt_at_ms IS NULL ORDER BY id",
                    query.second + dutyDay,
                ).use { rows ->
                    generateSequence { rows.takeIf { it.moveToNext() } }.mapNotNull { row ->
                        val parsed = try {
                            DbLocks.rowToJson(row)
                        } catch (_: JSONException) {
                            null
                        } catch (_: NullPointerException) {
                            null
                        }
                        // Only rows whose parse failed produce their id. Rows that parse are
                        // dropped, so corruptIds lists just the broken rows.
                        if (parsed == null) row.getLong(row.getColumnIndexOrThrow("id")) else null
                    }.toList()
                }
                if (corruptIds.isNotEmpty()) {
                    // Marking, deleting the day from every table except dispositions, and
                    // rebuilding the day share one transaction. If any step throws, endTransaction
                    // runs without setTransactionSuccessful and everything rolls back.
                    db.beginTransaction()
                    try {
                        corruptIds.forEach { database.markCorrupt(it) }
                        DbLocks.tables.filter { it != "kf_tracking_dispositions" }.forEach {
                            db.delete(
                                it,
                                "employee_id = ? AND tenant_id = ? AND installation_id = ? AND duty_day = ?",
                                query.second + dutyDay,
                            )
                        }
                        database.rebuildDutyDay(session, dutyDay)
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        }
        // The write lock has been released, so the file is written while holding only the read
        // lock.
        return DbLocks.rwLock.read {
            val day = synchronized(DbLocks.lock) { MeasurementExporter(database, session, dutyDay) }
            // Throws IllegalStateException when the day has expired or has no rows (lastId 0).
            check(day.expiresAtMs > System.currentTimeMillis() && day.lastId > 0) { "measurement_day_expired_or_unavailable" }
            // The gate is checked before any file is created and is passed on to writeExport,
            // which receives it again.
            check(gate()) { "measurement_export_owner_changed" }
            val directory = File(context.cacheDir, "tracking-measurements/" + NativeCredentials.hashQueueOwner(session))
            check(directory.exists() || directory.mkdirs())
            // Name layout is day-expiry-ownerHash-uuid.json. The random UUID keeps repeated
            // exports of the same day from overwriting each other.
            val file = File(
                directory,
                dutyDay + "-" + day.expiresAtMs + "-" + NativeCredentials.hashQueueOwner(session) + "-" + UUID.randomUUID() + ".json",
            )
            try {
                JsonWriter(file.bufferedWriter()).use { writer ->
                    day.writeExport(writer, gate) { System.currentTimeMillis() }
                }
            } catch (error: Exception) {
                // A failed export leaves no partial file; the error is recorded and then rethrown
                // to the caller.
                file.delete()
                TrackingStorageHelper.recordStorageError(database, session, "measurement_export_failed", error)
                throw error
            }
            file.absolutePath
        }
    }

    fun recordHttpAttempt(
        session: NativeTrackingSession,
        path: String,
        attempt: HttpAttempt,
        deliverable: List<LocationPoint>,
        deadline: Boolean,
        gate: OwnerStamp?,
    ) {
        DbLocks.rwLock.read {
            // A stale stamp means nothing is recorded; return@read leaves only the lambda.
            if (!TrackingStorageHelper.isStampCurrent(database, gate)) return@read
            try {
                deliverable.lastOrNull()?.let {
                    TrackingStorageHelper.resolveDutyDay(database, session.ownerKey, it.attendanceRecordId, it.recordedAt)
                }
            } catch (_: Exception) {
                // Resolving the duty day is best effort; the attempt is recorded regardless.
            }
            writeMeasurementEvent(
                session.ownerKey,
                "http_attempt",
                Instant.ofEpochMilli(attempt.startedAtMs).toString(),
                null,
                JSONObject()
                    .put("endpoint", NativeCredentials.endpointCategory(path))
                    .put("requestBodyBytes", attempt.bytes)
                    .put("status", attempt.status)
                    .put("failure", attempt.failure ?: JSONObject.NULL)
                    .put("pointsSubmitted", deliverable.size)
                    .put("policyVersion", HealthUtils.policyState(context, session).policy.policyVersion)
                    .put(
                        "ages",
                        deliverable.fold(JSONArray()) { array, point ->
                            array.put(
                                JSONObject()
                                    .put("clientUuid", point.clientUuid)
                                    .put("recordedAt", point.recordedAt)
                                    .put("ageMs", runCatching {
                                        // Age is how long the point waited before this attempt:
                                        // start 10_000 ms minus recordedAt 4_000 ms gives 6000. An
                                        // unparseable recordedAt gives null.
                                        attempt.startedAtMs - Instant.parse(point.recordedAt).toEpochMilli()
                                    }.getOrNull() ?: JSONObject.NULL)
                                    .put("retry", deadline || point.uploadAttemptCount > 0),
                            )
                        },
                    ),
                deliverable.lastOrNull()?.attendanceRecordId ?: session.attendanceRecordId,
                gate,
            )
        }
    }

    /**
     * Writes a measurement event. When an earlier write for the same owner failed, a coverage-gap
     * event is written first; a failed write marks the owner so the next write reports the gap.
     */
    fun writeMeasurementEvent(
        owner: Credentials,
        type: String,
        recordedAt: String,
        elapsedMs: Long?,
        extra: JSONObject,
        attendanceRecordId: String,
        stamp: OwnerStamp?,
    ) {
        // Re-adds the reason under the same owner key, so the gap is reported before the next
        // write.
        fun markCoverageGap() {
            coverageGapReasons[owner.toStorageKey()] = "measurement_write_failed"
        }
        try {
            // Removing the reason before inserting means a failed gap insert is re-marked by
            // markCoverageGap in the catch below.
            coverageGapReasons.remove(owner.toStorageKey())?.let {
                TrackingStorageHelper.recordMeasurementEvent(
                    database, owner, attendanceRecordId, "coverage_gap", recordedAt, elapsedMs,
                    JSONObject().put("reason", it), stamp)
            }
            TrackingStorageHelper.recordMeasurementEvent(database, owner, attendanceRecordId, type, recordedAt, elapsedMs, extra, stamp)
            // The checkpoint bookkeeping runs only after a battery_checkpoint insert has
            // succeeded.
            if (type == "battery_checkpoint") database.recordCheckpoint()
        } catch (error: Exception) {
            // Every exception stops here, so callers never see a write failure. The gap marker is
            // the only trace beyond the recorded storage error.
            TrackingStorageHelper.recordStorageError(database, owner, "measurement_write_failed", error)
            markCoverageGap()
        }
    }

    companion object {
        /**
         * Matches the names built in exportMeasurements: a yyyy-mm-dd prefix, a dash, and a .json
         * suffix.
         */
        internal val exportFileNamePattern = """\d{4}-\d{2}-\d{2}-.*\.json""".toRegex()
        /**
         * In-memory and shared by every instance in the process; pending gap reasons do not
         * survive a process restart.
         */
        private val coverageGapReasons = ConcurrentHashMap<String, String>()
    }
}
