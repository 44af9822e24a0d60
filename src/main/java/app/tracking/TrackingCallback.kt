package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

/**
 * Handles failure of the location update registration for one start attempt.
 */
internal class LocationRegistrationFailureCallback(
    private val service: PelneTecTrackingService,
    private val requestId: String?,
    private val admission: LocationBatchCallback,
    private val attemptId: Long,
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        val payload = JSONObject()
            .put("reason", "request_location_updates_failed")
            .put("error", (error.localizedMessage ?: error.toString()).take(300))
        service.recordEvent("service_start_failed", "critical", payload)
        TrackingStartRegistry.complete(
            requestId,
            applied = false,
            blockReason = TrackingStopReason.LOCATION_UPDATES_REFUSED,
        )
        service.removeLocationCallback(admission, "registration_failed")
        // Tracking stops only while this attempt is still the current generation.
        if (service.coordinator.isGenerationCurrent(attemptId)) {
            service.stopTracking("location_registration_failed", attemptId, null)
        }
    }
}

/**
 * Applies a settings snapshot to a running session, pausing or resuming capture.
 */
internal class TrackingCallback(
    private val attemptId: Long,
    private val service: PelneTecTrackingService,
    private val requestId: String?,
    private val payload: NativeTrackingSession,
) : (CaptureSettingsSnapshot) -> Unit {
    override fun invoke(settings: CaptureSettingsSnapshot) {
                // Ignored if the epoch changed, the owner or credential session no longer matches
                // requestId, or tracking has ended.
                if (attemptId != service.epoch ||
                    service.ownerKey != requestId ||
                    service.sessionKey(service.store.readCredentialOrNull("")) != requestId ||
                    !service.store.isTracking()
                ) {
                    return
                }
                val session = payload
                // The capture check is queued on the event executor. Pausing or resuming below
                // happens immediately on the calling thread.
                service.runOnEventExecutor {
                    service.applyCaptureSettings(session, settings)
                }
                if (!settings.isReady) {
                    service.pauseCapture(settings.requiredStep ?: "locationAccuracy")
                } else if (!service.locationUpdatesRegistered &&
                    service.pauseReason != null
                ) {
                    service.pauseReason = null
                    service.pausedCaptureRequest = null
                    service.pauseStartedAt = null
                    service.startCapture(requestRuntimePermission = false)
                }
    }
}
