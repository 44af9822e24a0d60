/*
 * Runs one tracking-service operation, chosen by an integer code, when invoked as a function. Each
 * code reads or changes state on the service it was built with. Codes that have no branch of their
 * own, including SCHEDULE_UPLOAD, run scheduleUpload.
 */
package app.tracking

import android.util.Log
import app.tracking.health.HealthUtils
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

class TrackingServiceAction(private val service: PelneTecTrackingService, private val type: Int) : () -> Unit {
  override fun invoke() {
    when (type) {
      COMMIT_STOP -> {
        // The pending task is removed from the main handler before the reference is cleared, so it
        // can no longer run. The deadline alarm is rescheduled after the stop and deadline fields
        // are cleared.
        service.delayedTask?.let { service.mainHandler.removeCallbacks(it) }
        service.delayedTask = null
        service.deferredStop = null
        service.activeDeadline = null
        service.rescheduleDeadlineAlarm()
      }
      TRIGGER_UPLOAD -> service.triggerUpload(false)
      CLOCK_ANOMALY -> PelneTecTrackingService.recordEvent(service, "tracking_clock_anomaly", "warning", JSONObject())
      // scheduleStationaryTimeout runs even when motionTracker is null, because also is applied to
      // the result of the safe call.
      RESTART_LOCATION -> service.motionTracker?.let { service.requestLocationUpdates(it.currentInterval()) }
        .also { service.scheduleStationaryTimeout() }
      SERVICE_STARTED -> PelneTecTrackingService.recordEvent(service, "service_started", "info", HealthUtils.buildDiagnosticsJson(service).put("triggerType", service.triggerType.wire))
      MAINTENANCE_STORED -> service.updateStorageState().also { service.scheduleUpload() }
      // A failure during pruning is logged and not rethrown.
      MAINTAIN_MEASUREMENTS -> runCatching { TrackingStorageHelper.pruneMeasurementExports(service.db) }.onFailure {
        Log.e("TrackingStorage", "measurement_maintenance_failed", it)
      }
      // Queues a SCHEDULE_UPLOAD action on the event executor, which reaches scheduleUpload
      // through the else branch.
      SYNC_MEASUREMENTS -> service.runOnEventExecutor(TrackingServiceAction(service, SCHEDULE_UPLOAD))
      SYNC_MOTION -> service.syncMotionState()
      BATTERY_FLOOR -> PelneTecTrackingService.recordBatteryCheckpoint(service)
      else -> service.scheduleUpload()
    }
  }

  private companion object {
    const val COMMIT_STOP = 0
    const val TRIGGER_UPLOAD = 1
    const val CLOCK_ANOMALY = 2
    const val RESTART_LOCATION = 3
    const val SERVICE_STARTED = 5
    const val MAINTENANCE_STORED = 6
    const val MAINTAIN_MEASUREMENTS = 8
    const val SYNC_MEASUREMENTS = 9
    const val SCHEDULE_UPLOAD = 10
    const val SYNC_MOTION = 13
    const val BATTERY_FLOOR = 14
  }
}
