/*
 * Stores one location fix as a row in kf_tracking_points when invoked. It drops the fix if
 * tracking is stopping or paused, if the capture session no longer matches, or if no valid
 * snapshot can be found. It then works out derived values such as the accuracy class and the time
 * to first fix. It writes the row, and possibly the owner's timeToFirstFixMs, in one transaction
 * under the shared read lock. The outcome then decides the follow-up work: remembering the fix and
 * scheduling an upload, logging a refusal, or raising a store fault.
 */
package app.tracking

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.SystemClock
import android.util.Log
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import kotlin.jvm.functions.Function0
import location.LocationTag
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.read
import org.json.JSONObject

internal class PointRecorder(
    private val service: PelneTecTrackingService,
    private val captureSessionId: String?,
    private val ownerKey: String,
    private val deviceKey: String,
    private val generation: Long,
    private val elapsedNanos: Long,
    private val provider: String,
    private val fixTimeMs: Long,
    private val location: Location,
    private val accuracy: Double?,
    private val speed: Double?,
    private val batteryInfo: Pair<Double?, Boolean?>,
    private val mockFlag: Boolean,
    private val policy: NativeTrackingPolicy,
    private val motionState: MotionState,
    private val createdLocallyAt: String,
    private val dutyContext: LocationTag,
) : Function0<Unit> {

    override fun invoke() {
        // Fixes that arrive after a stop request or during a pause are dropped without any event.
        if (PelneTecTrackingService.stopRequested || service.pauseReason != null) return
        // A fix belongs to the capture session it was taken under. If the service's current
        // context names a different session, the fix is stale and is dropped.
        if (captureSessionId != service.captureContext?.let {
                TrackingStorageHelper.optNonBlankString(it, "captureSessionId")
            }
        ) {
            return
        }
        val coordinator = service.coordinator
        // If no snapshot is active, a pending capture that matches this fix's owner key, record,
        // generation and capture id is completed first, so the lookup below can find it.
        if (coordinator.activeSnapshot.get() == null) {
            val proposal = coordinator.pendingCapture.get()
            if (proposal != null && proposal.owner.toStorageKey() == ownerKey &&
                proposal.record == deviceKey && proposal.generation == generation &&
                proposal.captureId == captureSessionId
            ) {
                coordinator.completeCapture(proposal)
            }
        }
        // A null captureSessionId or a missing valid snapshot ends the call. The permit supplies
        // the owner and attendance record for the row.
        val permit = coordinator.findValidSnapshot(
            ownerKey,
            deviceKey,
            generation,
            captureSessionId ?: return,
        ) ?: return

        // The same elapsed timestamp and provider as the last inserted fix means a repeated
        // delivery. These fields are updated only after an INSERTED outcome.
        if (elapsedNanos == service.lastElapsedRealtimeNanos && provider == service.lastProvider) {
            return
        }
        // startedAtElapsed is in milliseconds, so it is scaled to nanoseconds for the comparison.
        // A missing or earlier fix timestamp gives null. Otherwise the value is fixTimeMs minus
        // the start, for example 12_500 - 10_000 = 2_500, and a negative result becomes null.
        val timeToFirstFixMs = if (elapsedNanos <= 0L ||
            elapsedNanos < service.startedAtElapsed * 1_000_000L
        ) {
            null
        } else {
            (fixTimeMs - service.startedAtElapsed).takeIf { it >= 0L }
        }
        val database = service.db
        // This is read before the insert, so it shows whether the owner lacked a first-fix time
        // before this point was stored.
        val needsFirstFix = TrackingStorageHelper
            .readOwnerState(database, permit.owner).isNull("timeToFirstFixMs")
        val owner = permit.owner
        val attendanceRecordId = permit.attendanceRecordId
        val latitude = location.latitude
        val longitude = location.longitude
        val headingDegrees = if (location.hasBearing()) location.bearing.toDouble() else null
        val altitudeM = if (location.hasAltitude()) location.altitude else null
        // A speed of 0.5 or more counts as moving. An unknown speed stays null and is stored as
        // NULL.
        val isMoving = speed?.let { it >= 0.5 }
        val batteryLevelPct = batteryInfo.first
        val batteryIsCharging = batteryInfo.second
        val recordedAt = Instant.ofEpochMilli(location.time).toString()
        // A missing, non-finite or negative accuracy is unknown_accuracy. Otherwise the accuracy
        // is compared with the bound for the current motion state: with a moving bound of 50, an
        // accuracy of 80 gives poor_accuracy.
        val accuracyFlag = when {
            accuracy == null || !accuracy.isFinite() || accuracy < 0.0 -> "unknown_accuracy"
            accuracy > (
                if (motionState == MotionState.STATIONARY) {
                    policy.capture.accuracyBoundStationaryM
                } else {
                    policy.capture.accuracyBoundMovingM
                }
                ) -> "poor_accuracy"
            else -> "within_bound"
        }
        val accuracyBoundM = if (motionState == MotionState.STATIONARY) {
            policy.capture.accuracyBoundStationaryM
        } else {
            policy.capture.accuracyBoundMovingM
        }
        val policyVersion = policy.policyVersion
        val receipts = database.receipts

        // The outcome starts as REFUSED_ERASED, so leaving the lock block early because the owner
        // token is stale is reported as a refusal.
        var outcome = PointAdmission.REFUSED_ERASED
        DbLocks.rwLock.read {
            // The token is checked while the read lock is held, so the check and the insert happen
            // under the same lock hold.
            if (!TrackingStorageHelper.isOwnerTokenCurrent(dutyContext)) return@read
            val values = ContentValues()
            values.put("client_uuid", UUID.randomUUID().toString())
            values.put("attendance_record_id", attendanceRecordId)
            values.put("tenant_id", owner.tenantId)
            values.put("employee_id", owner.employeeId)
            values.put("installation_id", owner.installationId)
            values.put("lat", latitude)
            values.put("lng", longitude)
            TrackingDatabase.putFiniteDouble(values, "accuracy", accuracy)
            TrackingDatabase.putFiniteDouble(values, "speed", speed)
            TrackingDatabase.putFiniteDouble(values, "heading", headingDegrees)
            TrackingDatabase.putFiniteDouble(values, "altitude", altitudeM)
            val movingValue = isMoving?.let { if (it) 1 else 0 }
            if (movingValue == null) {
                values.putNull("is_moving")
            } else {
                values.put("is_moving", movingValue)
            }
            TrackingDatabase.putFiniteDouble(values, "battery_level", batteryLevelPct)
            val chargingValue = batteryIsCharging?.let { if (it) 1 else 0 }
            if (chargingValue == null) {
                values.putNull("battery_is_charging")
            } else {
                values.put("battery_is_charging", chargingValue)
            }
            values.put("provider", provider)
            values.put("recorded_at", recordedAt)
            values.put("created_locally_at", createdLocallyAt)
            values.put("receipt_boot", receipts.bootCount())
            values.put("receipt_elapsed", SystemClock.elapsedRealtime())
            values.put("receipt_age", 0L)
            // The duty day and zone are worked out from the owner, the attendance record and the
            // recorded time.
            val duty = TrackingStorageHelper.resolveDutyDay(database, owner, attendanceRecordId, recordedAt)
            values.put("duty_day", duty.first)
            values.put("duty_zone", duty.second)
            values.put("is_mock", if (mockFlag) 1 else 0)
            values.put("elapsed_realtime_nanos", elapsedNanos)
            values.put("accuracy_flag", accuracyFlag)
            TrackingDatabase.putFiniteDouble(values, "accuracy_bound_m", accuracyBoundM)
            values.put("capture_policy_version", policyVersion)
            values.put("capture_session_id", captureSessionId)

            // If opening the writable database or beginning the transaction fails, the result is
            // NOT_WRITTEN and no insert is attempted.
            val writable = try {
                database.writableDatabase.also { it.beginTransaction() }
            } catch (error: Exception) {
                outcome = PointAdmission.NOT_WRITTEN
                return@read
            }
            // A point that fails to commit, or whose transaction fails to end, counts as not written.
            var inserted = false
            try {
                // With CONFLICT_IGNORE, a skipped row returns -1, which counts as not inserted and
                // leads to NOT_WRITTEN.
                inserted = writable.insertWithOnConflict(
                    "kf_tracking_points",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE,
                ) != -1L
                // The first-fix time is stored only if the owner state still names this same
                // capture session.
                if (inserted && captureSessionId != null && timeToFirstFixMs != null) {
                    TrackingStorageHelper.updateOwnerState(database, owner) {
                        if (TrackingStorageHelper.optNonBlankString(this, "captureSessionId") == captureSessionId) {
                            put("timeToFirstFixMs", timeToFirstFixMs)
                        }
                    }
                }
                writable.setTransactionSuccessful()
            } catch (error: Exception) {
                inserted = false
            } finally {
                try {
                    writable.endTransaction()
                } catch (error: Exception) {
                    inserted = false
                }
            }
            outcome = if (inserted) PointAdmission.INSERTED else PointAdmission.NOT_WRITTEN
        }

        when (outcome) {
            PointAdmission.INSERTED -> {
                // The dedup fields are updated only on success, so a failed write does not block a
                // later copy of the same fix.
                service.lastElapsedRealtimeNanos = elapsedNanos
                service.lastProvider = provider
                // captureContext is reloaded from owner state, so it reflects what the transaction
                // just wrote.
                service.captureContext = TrackingStorageHelper.readOwnerState(service.db, permit.owner)
                // The first_fix capture and the queue health report happen only when the owner had
                // no first-fix time before this insert.
                if (needsFirstFix && timeToFirstFixMs != null) {
                    DbLocks.rwLock.read {
                        if (TrackingStorageHelper.isOwnerTokenCurrent(dutyContext)) {
                            CaptureRecorder(service, service.db).recordOwnerCapture(
                                permit.owner,
                                permit.attendanceRecordId,
                                "first_fix",
                                service.captureContext!!,
                                JSONObject(),
                            )
                        }
                    }
                    service.reportQueueHealth()
                }
                // Every inserted point queues a pause check and schedules an upload.
                service.runOnEventExecutor { service.pauseTrackingIfInactive() }
                NativeCredentials.scheduleUpload(service)
            }
            PointAdmission.REFUSED_ERASED -> {
                Log.i("AcmeTracking", "point_refused_owner_erased")
            }
            // A failed write is reported as a critical tracking_store_fault event.
            PointAdmission.NOT_WRITTEN -> {
                PelneTecTrackingService.recordEvent(
                    service,
                    "tracking_store_fault",
                    "critical",
                    JSONObject().put("operation", "insertPoint"),
                )
            }
        }
    }
}
