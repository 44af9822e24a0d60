/*
 * Holds shared tracking-database helpers: a fair read-write lock, a monitor object, a list of
 * table names, an id counter, and SQL builders for backfilling and adding columns. The central
 * path is applyEvent, which folds one source event into a JSON state stored in a per-owner,
 * per-duty-day row of kf_tracking_day_aggregates. Along the way it writes side rows to the
 * measurement tables through insertAge and insertMeasurement. rowToJson turns a cursor row into
 * the eventType/recordedAt/elapsedMs/data shape that applyEvent reads, and getStringOrNull
 * supports it.
 */
package app.tracking

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.tracking.storage.TrackingStorageHelper
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock

internal object DbLocks {
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order.
     */
    val rwLock = ReentrantReadWriteLock(true)

    val lock = Any()

    val tables =
        listOf(
            "kf_tracking_day_aggregates",
            "kf_tracking_measurement_ages",
            "kf_tracking_measurement_arrays",
            "kf_tracking_measurement_starts",
            "kf_tracking_measurement_metadata",
            "kf_tracking_dispositions",
        )

    val nextId = AtomicLong(0)

    // Fills missing duty_day / duty_zone from the matching duty-day row of the same owner and attendance record.
    fun dutyDayBackfillSql(table: String): String {
        // The scope is reused for both scalar subqueries and the EXISTS guard, so all three match
        // the same duty-day row by tenant, employee, installation and attendance_key against the
        // updated row's attendance_record_id.
        val scope =
            buildString {
                append("FROM kf_tracking_duty_days d ")
                append("WHERE d.tenant_id = ").append(table).append(".tenant_id ")
                append("AND d.employee_id = ").append(table).append(".employee_id ")
                append("AND d.installation_id = ").append(table).append(".installation_id ")
                append("AND d.attendance_key = ").append(table).append(".attendance_record_id")
            }
        // The EXISTS guard leaves unmatched rows untouched, so their duty_zone is not overwritten
        // with NULL; if several duty-day rows match, each subquery takes whichever row SQLite
        // returns first.
        return "UPDATE $table SET " +
            "duty_day = (SELECT d.duty_day $scope), " +
            "duty_zone = (SELECT d.time_zone $scope) " +
            "WHERE duty_day IS NULL AND EXISTS (SELECT 1 $scope)"
    }

    fun addColumnIfMissing(db: SQLiteDatabase, table: String, column: String) {
        // The column is a full definition such as "name TYPE", so the name is the text before the
        // first space.
        val columnName = column.substringBefore(' ')
        db
            .rawQuery("PRAGMA table_info($table)", null)
            .use { cursor ->
                while (cursor.moveToNext()) {
                    if (cursor.getString(1) == columnName) return
                }
            }
        db.execSQL("ALTER TABLE $table ADD COLUMN $column")
    }

    /**
     * Gives midnight, in the given zone, of the day 30 days after the duty day; an unparsable day
     * or unknown zone id throws.
     */
    fun expiryMillis(day: String, zone: String): Long =
        LocalDate
            .parse(day)
            .plusDays(30)
            .atStartOfDay(ZoneId.of(zone))
            .toInstant()
            .toEpochMilli()

    fun applyEvent(db: TrackingDatabase, owner: Credentials, day: String, defaultExpiry: Long, sourceId: Long, source: JSONObject) {
        val writable = db.writableDatabase
        // Only the bound owner values are used, and the day is appended as the fourth argument for
        // the duty_day placeholder.
        val (_, args) = TrackingDatabase.ownerSelection(owner)
        val state =
            writable
                .rawQuery(
                    "SELECT last_id, state FROM kf_tracking_day_aggregates " +
                        "WHERE employee_id = ? AND tenant_id = ? AND installation_id = ? AND duty_day = ?",
                    args + day,
                ).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // With no aggregate row yet, the state starts empty and every counter
                        // reads as 0.
                        JSONObject()
                    } else {
                        // Events up to the stored last_id were already aggregated.
                        if (cursor.getLong(0) >= sourceId) return
                        JSONObject(cursor.getString(1))
                    }
                }
        val type = source.getString("eventType")
        val data = source.getJSONObject("data")
        // Every applied event counts as one sample, whatever its type.
        state.incrementCount("sampleCount")
        TrackingStorageHelper.optNonBlankString(source, "timeZone")?.let {
            writable.insertMeasurement(owner, day, sourceId, "metadata", "timeZones", it, JSONObject())
        }
        TrackingStorageHelper.optNonBlankString(source, "attendanceRecordId")?.let {
            writable.insertMeasurement(owner, day, sourceId, "metadata", "attendanceRecordIds", it, JSONObject())
        }
        (data.opt("policyVersion") as? Number)?.let {
            // Non-integer versions are truncated, so 3.7 is stored as "3".
            writable.insertMeasurement(owner, day, sourceId, "metadata", "policyVersions", it.toLong().toString(), JSONObject())
        }
        // appBuild is overwritten, so the most recently applied event wins.
        if (data.has("appBuild")) state.put("appBuild", data.opt("appBuild"))
        when (type) {
            "http_attempt" -> {
                // getString throws when endpoint is missing; any value outside the list is counted
                // under "other".
                val endpoint = data.getString("endpoint").takeIf { it in listOf("location", "health", "policy", "auth", "attendance", "other") } ?: "other"
                listOf(
                    "requestsByEndpoint" to 1L,
                    "requestBodyBytesByEndpoint" to data.optLong("requestBodyBytes"),
                ).forEach { (bucket, delta) ->
                    val byEndpoint = state.optJSONObject(bucket) ?: JSONObject()
                    // For example, {location: 2} plus a delta of 1 becomes {location: 3}; a
                    // missing requestBodyBytes adds 0.
                    byEndpoint.put(endpoint, byEndpoint.optLong(endpoint) + delta)
                    state.put(bucket, byEndpoint)
                }
                state.put("pointsSubmitted", state.optLong("pointsSubmitted") + data.optLong("pointsSubmitted"))
                val arrayAges = data.optJSONArray("ages") ?: JSONArray()
                for (j in 0 until arrayAges.length()) {
                    val age = arrayAges.getJSONObject(j)
                    writable.insertAge(owner, day, sourceId, "attempt", age)
                    // A missing or non-numeric ageMs counts as 0 and is not an anomaly; only
                    // negative ages are.
                    if ((age.opt("ageMs") as? Number)?.toLong().let { it ?: 0L } < 0) state.incrementCount("clockAnomalies")
                }
            }
            "capture_attempt", "first_fix" -> {
                // The capture session id becomes the value, or an empty string when it is missing.
                writable.insertMeasurement(owner, day, sourceId, "starts", type, data.optString("captureSessionId"), data)
            }
            "point_ack" -> {
                val points = data.getJSONArray("points")
                // Each acknowledged point gets its own age row of kind "ack".
                for (j in 0 until points.length()) writable.insertAge(owner, day, sourceId, "ack", points.getJSONObject(j))
            }
        }
        // These types map to an array kind and store the whole source event; other types map to
        // null and are skipped.
        when (type) {
            "stationary_fresh_fix" -> "stationaryFreshFixResults"
            "coverage_gap" -> "coverageGaps"
            "arrival_fix_attempt" -> "arrivalFixAttempts"
            "stationary_fresh_fix_attempt" -> "stationaryFreshFixAttempts"
            "arrival_fix" -> "arrivalFixResults"
            else -> null
        }?.let { array ->
            writable.insertMeasurement(owner, day, sourceId, "arrays", array, "", source)
            if (array == "coverageGaps") state.incrementCount("coverageGapCount")
        }
        // These four types form a chain of capture intervals, each measured from the previous such
        // event.
        if (type in listOf("capture_start", "battery_checkpoint", "capture_stop", "capture_pause")) {
            val previous = state.optJSONObject("previous")
            // No interval is measured before the first capture_start or after a stop or pause.
            if (previous != null && state.optBoolean("active")) {
                val previousData = previous.getJSONObject("data")
                val sameObservation =
                    source.optString("processId") == previous.optString("processId") &&
                        data.optString("captureSessionId") == previousData.optString("captureSessionId")
                // The elapsed time is -1 when either elapsedMs is missing, which forces a gap.
                val elapsed =
                    (source.opt("elapsedMs") as? Number)?.toLong()
                        ?.let { now -> (previous.opt("elapsedMs") as? Number)?.toLong()?.let { now - it } }
                        ?: -1L
                val gapReason =
                    if (!sameObservation || elapsed < 0) {
                        "unobserved_process_or_session_gap"
                    } else {
                        // Tracking duration is added even when the battery interval is later
                        // excluded.
                        state.put("trackingDurationMs", state.optLong("trackingDurationMs") + elapsed)
                        val startBattery = (previousData.opt("batteryPercent") as? Number)?.toDouble()
                        val endBattery = (data.opt("batteryPercent") as? Number)?.toDouble()
                        // Only unplugged intervals with a non-increasing battery level count as discharge.
                        if (
                            previousData.opt("plugged") != false ||
                            data.opt("plugged") != false ||
                            startBattery == null ||
                            endBattery == null ||
                            endBattery > startBattery
                        ) {
                            "battery_interval_excluded"
                        } else {
                            // Only intervals that pass the discharge test add to the measured
                            // discharge time.
                            state.put("measuredDischargeDurationMs", state.optLong("measuredDischargeDurationMs") + elapsed)
                            // Drop accumulates, so a previous drop of 2 with 80 then 75 percent
                            // becomes 7.
                            state.put("drop", startBattery + state.optDouble("drop", 0.0) - endBattery)
                            null
                        }
                    }
                // A gap row spans from the previous event's recordedAt to the current event's.
                if (gapReason != null) {
                    val gap =
                        JSONObject()
                            .put("reason", gapReason)
                            .put("from", previous.opt("recordedAt"))
                            .put("to", source.opt("recordedAt"))
                    writable.insertMeasurement(owner, day, sourceId, "arrays", "coverageGaps", "", gap)
                    state.incrementCount("coverageGapCount")
                }
            }
            // capture_start turns active on, battery_checkpoint keeps it as it was, and stop or
            // pause turn it off; previous always becomes the current event.
            state
                .put("active", type == "capture_start" || (state.optBoolean("active") && type == "battery_checkpoint"))
                .put("previous", source)
        }
        // Expiry only ever moves earlier: a stored value of 100 with a default of 200 stays 100.
        state.put("expiresAt", minOf(state.optLong("expiresAt", defaultExpiry), defaultExpiry))
        val values = TrackingStorageHelper.ownerValues(owner).apply {
            put("duty_day", day)
            put("expires_at_ms", state.getLong("expiresAt"))
            put("last_id", sourceId)
            put("state", state.toString())
        }
        // Replace mode overwrites any existing row that conflicts on a unique key; check throws
        // IllegalStateException when the insert returns -1.
        check(writable.insertWithOnConflict("kf_tracking_day_aggregates", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    /**
     * A missing key counts as 0, so the first increment stores 1.
     */
    fun JSONObject.incrementCount(key: String) {
        put(key, optLong(key) + 1L)
    }

    /**
     * Throws on insert failure; a missing or non-numeric ageMs is stored as NULL, and stored
     * becomes 1 or 0.
     */
    fun SQLiteDatabase.insertAge(owner: Credentials, day: String, sourceId: Long, kind: String, event: JSONObject) {
        insertOrThrow(
            "kf_tracking_measurement_ages",
            null,
            TrackingStorageHelper.ownerValues(owner).apply {
                put("duty_day", day)
                put("source_id", sourceId)
                put("kind", kind)
                put("client_uuid", event.optString("clientUuid"))
                (event.opt("ageMs") as? Number)?.toLong().let { if (it == null) putNull("age_ms") else put("age_ms", it) }
                put("stored", if (event.optBoolean("stored")) 1 else 0)
            },
        )
    }

    /**
     * The suffix selects the kf_tracking_measurement_ table, and the data object is stored as its
     * JSON text.
     */
    fun SQLiteDatabase.insertMeasurement(
        owner: Credentials,
        day: String,
        sourceId: Long,
        suffix: String,
        kind: String,
        value: String,
        data: JSONObject,
    ) {
        insertOrThrow(
            "kf_tracking_measurement_$suffix",
            null,
            TrackingStorageHelper.ownerValues(owner).apply {
                put("duty_day", day)
                put("source_id", sourceId)
                put("kind", kind)
                put("value", value)
                put("data", data.toString())
            },
        )
    }

    /**
     * elapsedMs and attendanceRecordId are written as JSONObject.NULL so the key is always
     * present; other null strings drop their key, and a null data column throws.
     */
    fun rowToJson(cursor: Cursor): JSONObject =
        JSONObject()
            .put("eventType", cursor.getStringOrNull("event_type"))
            .put("recordedAt", cursor.getStringOrNull("recorded_at"))
            .put("elapsedMs", TrackingStorageHelper.getNullableLong(cursor, "elapsed_ms") ?: JSONObject.NULL)
            .put("attendanceRecordId", cursor.getStringOrNull("attendance_record_id") ?: JSONObject.NULL)
            .put("timeZone", cursor.getStringOrNull("time_zone"))
            .put("processId", cursor.getStringOrNull("process_id"))
            .put("data", JSONObject(cursor.getStringOrNull("data")!!))

    /**
     * Throws IllegalArgumentException when the column is not in the cursor.
     */
    fun Cursor.getStringOrNull(column: String): String? {
        val index = getColumnIndexOrThrow(column)
        return if (isNull(index)) null else getString(index)
    }
}
