/*
 * Exports one owner's tracking data for one duty day as JSON, reading a stored per-day aggregate
 * and the measurement tables in the tracking database. The constructor loads the aggregate once
 * and keeps its last id as a cut-off. Every later query is limited to that owner, that day and
 * rows at or below the cut-off, so the summary and the streamed arrays describe the same set of
 * rows. buildSummary and captureSummary return in-memory objects, streamField passes rows one at a
 * time to a callback, and writeExport combines both into one streamed document.
 */
package app.tracking

import android.util.JsonWriter
import app.platform.PlatformProbe
import app.tracking.storage.TrackingStorageHelper
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.max

/**
 * Each query method opens its own rawQuery on database.readableDatabase and closes the cursor
 * through use.
 */
internal class MeasurementExporter(
  private val database: TrackingDatabase,
  private val owner: Credentials,
  private val dutyDay: String,
) {
  private val dutyDayClause: String
  private val dutyDayArgs: Array<String>
  /**
   * Cut-off for the export: samples are limited by id and the other tables by source_id, both at
   * or below this value.
   */
  internal val lastId: Long
  internal val expiresAtMs: Long
  /**
   * Aggregate JSON that supplies the summary counters and the active/previous fields used for the
   * synthetic coverage gap.
   */
  private val state: JSONObject

  init {
    // The owner selection is a pair of a WHERE fragment and its arguments, and the duty day is
    // appended as the last argument; requireNoNulls throws if any owner argument is null.
    val selection = TrackingDatabase.ownerSelection(owner)
    dutyDayClause = "${selection.first} AND duty_day = ?"
    dutyDayArgs = selection.second.requireNoNulls() + dutyDay
    data class AggregateState(val lastId: Long, val expiresAtMs: Long, val value: JSONObject)
    val aggregate = database.readableDatabase.rawQuery(
      "SELECT last_id, expires_at_ms, state FROM kf_tracking_day_aggregates " +
        "WHERE $dutyDayClause",
      dutyDayArgs,
    ).use { cursor ->
      if (cursor.moveToFirst()) {
        AggregateState(
          cursor.getLong(0),
          cursor.getLong(1),
          JSONObject(cursor.getString(2)),
        )
      } else {
        // With no aggregate row, lastId is 0 and state is empty, so the scoped queries only match
        // rows whose id or source_id is 0 or lower.
        AggregateState(0, 0, JSONObject())
      }
    }
    lastId = aggregate.lastId
    expiresAtMs = aggregate.expiresAtMs
    state = aggregate.value
  }

  /**
   * Returns nothing and reports values only through the callback, in query order. Unknown field
   * names fall through to the generic array table, so any kind stored there can be streamed.
   */
  fun streamField(field: String, callback: (Any?) -> Unit) {
    when (field) {
      "samples" -> database.readableDatabase.rawQuery(
        "SELECT * FROM kf_tracking_measurements WHERE $dutyDayClause AND id <= ? ORDER BY id",
        sourceScopeArgs(),
      ).use { cursor ->
        while (cursor.moveToNext()) {
          // A sample is replaced with a placeholder that keeps its id when it is marked corrupt,
          // or when turning it into JSON throws JSONException or NullPointerException.
          val row = (
            if (TrackingStorageHelper.getNullableLong(cursor, "corrupt_at_ms") == null) {
              try {
                DbLocks.rowToJson(cursor)
              } catch (e: JSONException) {
                null
              } catch (e: NullPointerException) {
                null
              }
            } else {
              null
            }
            ) ?: corruptSamplePlaceholder(cursor.getLong(cursor.getColumnIndexOrThrow("id")))
          callback(row)
        }
      }
      "captureStarts" -> database.readableDatabase.rawQuery(
        "SELECT value, MAX(source_id) FROM kf_tracking_measurement_starts " +
          "WHERE ${sourceScope()} AND kind = 'capture_attempt' " +
          "GROUP BY value ORDER BY MIN(source_id)",
        sourceScopeArgs(),
      ).use { captureStarts ->
        while (captureStarts.moveToNext()) {
          // One entry per capture id, using its latest attempt up to the cut-off, ordered by the
          // capture's first appearance.
          val captureId = captureStarts.getString(0)
          val sourceId = captureStarts.getLong(1)
          val capture = database.readableDatabase.rawQuery(
            "SELECT data FROM kf_tracking_measurement_starts WHERE $dutyDayClause " +
              "AND source_id = ? AND kind = 'capture_attempt'",
            dutyDayArgs + sourceId.toString(),
          ).use { cursor ->
            cursor.moveToFirst()
            JSONObject(cursor.getString(0))
          }
          // Finds the newest first_fix for this capture that comes after the chosen attempt; if
          // there is none, or it has no timeToFirstFixMs, the value is JSONObject.NULL.
          val firstFix = database.readableDatabase.rawQuery(
            "SELECT data FROM kf_tracking_measurement_starts WHERE ${sourceScope()} " +
              "AND source_id > ? AND value = ? AND kind = 'first_fix' " +
              "ORDER BY source_id DESC LIMIT 1",
            sourceScopeArgs() + arrayOf(sourceId.toString(), captureId),
          ).use { cursor ->
            if (cursor.moveToFirst()) {
              JSONObject(cursor.getString(0)).opt("timeToFirstFixMs") ?: JSONObject.NULL
            } else {
              JSONObject.NULL
            }
          }
          callback(
            JSONObject()
              .put("sessionGeneration", capture.optLong("sessionGeneration"))
              .put("startedAt", capture.opt("startedAt"))
              .put("timeToFirstFixMs", firstFix),
          )
        }
      }
      "policyVersions", "attendanceRecordIds", "timeZones" -> database.readableDatabase.rawQuery(
        "SELECT value FROM kf_tracking_measurement_metadata WHERE ${sourceScope()} " +
          "AND kind = ? GROUP BY value ORDER BY MIN(source_id)",
        sourceScopeArgs() + field,
      ).use { cursor ->
        while (cursor.moveToNext()) {
          // Policy versions are stored as text and parsed to Long, while the other metadata kinds
          // are passed on as strings; each distinct value is sent once, in order of first
          // appearance.
          callback(if (field == "policyVersions") {
            cursor.getString(0).toLong()
          } else {
            cursor.getString(0)
          })
        }
      }
      else -> {
        database.readableDatabase.rawQuery(
          "SELECT data FROM kf_tracking_measurement_arrays WHERE ${sourceScope()} " +
            "AND kind = ? ORDER BY source_id, id",
          sourceScopeArgs() + field,
        ).use { cursor ->
          while (cursor.moveToNext()) {
            callback(JSONObject(cursor.getString(0)))
          }
        }
        // An aggregate that is still active gets one extra gap starting at the previous point's
        // recordedAt. buildSummary counts this same gap, so coverageGapCount matches the streamed
        // array.
        if (field == "coverageGaps" && state.optBoolean("active")) {
          callback(JSONObject()
            .put("reason", "open_segment_after_last_checkpoint")
            .put("from", state.optJSONObject("previous")?.opt("recordedAt")))
        }
      }
    }
  }

  /**
   * Runs the capture-start query a second time over the whole list. It counts the entries and
   * keeps the first timeToFirstFixMs that is not JSONObject.NULL.
   */
  fun captureSummary(): JSONObject {
    val summary = buildSummary()
    var captureStartCount = 0
    var timeToFirstFixMs: Any = JSONObject.NULL
    streamField("captureStarts") {
      captureStartCount++
      val firstFix = (it as JSONObject).opt("timeToFirstFixMs")
      if (timeToFirstFixMs == JSONObject.NULL && firstFix != null) {
        timeToFirstFixMs = firstFix
      }
    }
    return summary
      .put("captureStartCount", captureStartCount)
      .put("timeToFirstFixMs", timeToFirstFixMs)
  }

  fun buildSummary(): JSONObject {
    val measuredDischargeDurationMs = state.optLong("measuredDischargeDurationMs")
    val drop = state.optDouble("drop", 0.0)
    // A still-active segment counts as one gap, for example 2 stored gaps plus an active aggregate
    // gives 3.
    val coverageGapCount = state.optLong("coverageGapCount") + if (state.optBoolean("active")) 1 else 0
    // Counts each client_uuid once, however many ack rows it has.
    val pointsAcknowledged = database.readableDatabase.rawQuery(
      "SELECT COUNT(DISTINCT client_uuid) FROM kf_tracking_measurement_ages " +
        "WHERE ${sourceScope()} AND kind = 'ack'",
      sourceScopeArgs(),
    ).use { cursor ->
      cursor.moveToFirst()
      cursor.getLong(0)
    }
    return JSONObject()
      .put("schemaVersion", 1)
      .put("exportedAt", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
      .put("dutyDay", dutyDay)
      .put(
        "owner",
        JSONObject()
          .put("tenantId", owner.tenantId)
          .put("employeeId", owner.employeeId)
          .put("installationId", owner.installationId),
      )
      .put("timeZone", database.readableDatabase.rawQuery(
        "SELECT value FROM kf_tracking_measurement_metadata WHERE ${sourceScope()} " +
          "AND kind = 'timeZones' ORDER BY source_id LIMIT 1",
        sourceScopeArgs(),
      ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else JSONObject.NULL })
      .put("appBuild", state.opt("appBuild") ?: JSONObject.NULL)
      .put("trackingDurationMs", state.optLong("trackingDurationMs"))
      .put("measuredDischargeDurationMs", measuredDischargeDurationMs)
      .put(
        "batteryDropPercentagePoints",
        if (measuredDischargeDurationMs > 0) drop else JSONObject.NULL,
      )
      .put(
        "batteryPercentagePointsPerHour",
        if (measuredDischargeDurationMs > 0) {
          // A rate per hour, for example a drop of 3.0 over 7,200,000 ms gives 1.5. Both battery
          // fields are null when no discharge time was measured, which also avoids dividing by
          // zero.
          3600000.0 * drop / measuredDischargeDurationMs
        } else {
          JSONObject.NULL
        },
      )
      .put("requestsByEndpoint", state.optJSONObject("requestsByEndpoint") ?: JSONObject())
      .put("requestBodyBytesByEndpoint", state.optJSONObject("requestBodyBytesByEndpoint") ?: JSONObject())
      .put("pointsSubmitted", state.optLong("pointsSubmitted"))
      .put("distinctPointsAcknowledged", pointsAcknowledged)
      .put("fixAgeAtUploadMs", ageSummary(acked = false).put("clockAnomalies", state.optLong("clockAnomalies")))
      .put("firstSuccessfulUploadFixAgeMs", ageSummary(acked = true))
      .put("coverageGapCount", coverageGapCount)
      .put("coverage", when {
        // An empty sample count takes precedence over gaps.
        state.optLong("sampleCount") == 0L -> "empty"
        coverageGapCount > 0 -> "partial"
        else -> "measured"
      })
  }

  fun ageSummary(acked: Boolean): JSONObject {
    // In the acked case, each client_uuid contributes only its earliest stored ack row. Rows with
    // a negative age are excluded in both cases.
    val clause = if (acked) {
      "kind = 'ack' AND stored = 1 AND age_ms >= 0 AND id IN " +
        "(SELECT MIN(id) FROM kf_tracking_measurement_ages WHERE ${sourceScope()} " +
        "AND kind = 'ack' AND stored = 1 GROUP BY client_uuid)"
    } else {
      "kind = 'attempt' AND age_ms >= 0"
    }
    // The acked clause repeats the source scope inside its subquery, so the scope arguments are
    // needed twice and in that order.
    val args = if (acked) {
      sourceScopeArgs() + sourceScopeArgs()
    } else {
      sourceScopeArgs()
    }
    val from = "FROM kf_tracking_measurement_ages WHERE ${sourceScope()} AND $clause"
    val count = database.readableDatabase.rawQuery(
      "SELECT COUNT(*) $from",
      args,
    ).use { cursor ->
      cursor.moveToFirst()
      cursor.getLong(0)
    }
    return JSONObject()
      .put("sampleCount", count)
      .put("p50", percentileAgeMs(count, from, args, .50))
      .put("p95", percentileAgeMs(count, from, args, .95))
  }

  private fun percentileAgeMs(
    count: Long,
    from: String,
    args: Array<String>,
    percentile: Double,
  ): Any {
    if (count == 0L) {
      return JSONObject.NULL
    }
    // Nearest-rank index into the ascending ages. For count 10, p95 gives ceil(9.5) - 1 = 9 and
    // p50 gives ceil(5.0) - 1 = 4; for count 1 both give 0.
    val offset = max(0L, ceil(percentile * count).toLong() - 1)
    return database.readableDatabase.rawQuery(
      "SELECT age_ms $from ORDER BY age_ms LIMIT 1 OFFSET ?",
      args + offset.toString(),
    ).use { cursor ->
      cursor.moveToFirst()
      cursor.getLong(0)
    }
  }

  fun sourceScopeArgs(): Array<String> = dutyDayArgs + lastId.toString()

  fun sourceScope(): String = "$dutyDayClause AND source_id <= ?"

  /**
   * The document's key order is schemaVersion, then the summary keys, then each array in
   * arrayFields order, and finally samples. The owner check runs before each streamed value and
   * again before the object is closed. When it fails it throws IllegalStateException and leaves
   * the document unfinished.
   */
  fun writeExport(writer: JsonWriter, ownerStillValid: () -> Boolean, probe: () -> Any?) {
    writer.beginObject()
    writer.name("schemaVersion").value(1L)
    // The version key is flushed before any database query runs.
    writer.flush()
    val summary = buildSummary()
    for (key in summary.keys()) {
      if (key == "schemaVersion") continue
      writer.name(key)
      writer.writeJsonValue(summary.get(key))
    }
    for (field in arrayFields + "samples") {
      writer.name(field).beginArray()
      streamField(field) { value ->
        if (!ownerStillValid()) error("measurement_export_owner_changed")
        writer.writeJsonValue(value)
      }
      writer.endArray()
    }
    if (!ownerStillValid()) error("measurement_export_owner_changed")
    writer.endObject()
  }

  private companion object {
    /**
     * The order here is the order of the arrays in writeExport; samples is always written after
     * them.
     */
    val arrayFields = listOf(
      "timeZones",
      "attendanceRecordIds",
      "policyVersions",
      "captureStarts",
      "arrivalFixResults",
      "stationaryFreshFixResults",
      "arrivalFixAttempts",
      "stationaryFreshFixAttempts",
      "coverageGaps",
    )
  }
}

/** Stands in for a stored sample that can no longer be read, so the export keeps its id. */
internal fun corruptSamplePlaceholder(id: Long): JSONObject =
  JSONObject().put("id", id).put("corrupt", true)
