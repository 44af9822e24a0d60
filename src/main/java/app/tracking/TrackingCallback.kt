/*
 * Handles a failed location-update registration and later capture-settings changes. The failure
 * callback logs a critical event, reports LOCATION_UPDATES_REFUSED to the start request, detaches
 * its batch callback, and stops tracking only if its generation is still current. The settings
 * callback acts only while the epoch, owner and credential session still match its creation
 * values. It forwards the settings to the event executor and then pauses or resumes capture.
 */
package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

internal class LocationRegistrationFailureCallback(
    private val service: PelneTecTrackingService,
    private val requestId: String?,
    private val locationCallback: LocationBatchCallback,
    private val generation: Long,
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
        service.removeLocationCallback(locationCallback, "registration_failed")
        if (service.coordinator.isGenerationCurrent(generation)) {
            service.stopTracking("location_registration_failed", generation, null)
        }
    }
}

internal class TrackingCallback(
    private val expectedEpoch: Long,
    private val service: PelneTecTrackingService,
    private val expectedOwnerKey: String?,
    private val session: NativeTrackingSession,
) : (CaptureSettingsSnapshot) -> Unit {
    override fun invoke(settings: CaptureSettingsSnapshot) {
                // Ignored if the epoch changed, the owner or credential session no longer matches
                // expectedOwnerKey, or tracking has ended.
                if (expectedEpoch != service.epoch ||
                    service.ownerKey != expectedOwnerKey ||
                    service.sessionKey(service.store.readCredentialOrNull("")) != expectedOwnerKey ||
                    !service.store.isTracking()
                ) {
                    return
                }
                service.runOnEventExecutor {
                    service.applyCaptureSettings(session, settings)
                }
                // When settings are not ready, capture pauses with the required step or
                // "locationAccuracy".
                if (!settings.isReady) {
                    service.pauseCapture(settings.requiredStep ?: "locationAccuracy")
                } else if (!service.locationUpdatesRegistered &&
                    service.pauseReason != null
                ) {
                    // Capture resumes only when updates are unregistered and a pause is recorded.
                    // All three pause fields are cleared first, and no runtime permission is
                    // requested.
                    service.pauseReason = null
                    service.pausedCaptureRequest = null
                    service.pauseStartedAt = null
                    service.startCapture(requestRuntimePermission = false)
                }
    }
}
