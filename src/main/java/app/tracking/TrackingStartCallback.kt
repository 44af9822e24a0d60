/*
 * Receives the capture settings produced while starting tracking and either stops capture or
 * registers location updates. Invocations are dropped when the service's epoch, owner key or
 * stored credential no longer match, or when authorisation is gone. Settings are applied on the
 * event executor. Capture is then paused and stopped with a reason when settings are not ready or
 * policy blocks this app version. Otherwise generation counters are advanced and location updates
 * are registered, with batch, success and failure callbacks tied to a fresh local token.
 */
package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import app.tracking.health.HealthUtils
import app.tracking.storage.TrackingStorageHelper
import org.json.JSONObject

internal class TrackingStartCallback(
    private val expectedEpoch: Long,
    private val service: PelneTecTrackingService,
    private val expectedOwnerKey: String,
    private val authorized: () -> Boolean,
    private val session: NativeTrackingSession,
) : (CaptureSettingsSnapshot) -> Unit {

    override fun invoke(settings: CaptureSettingsSnapshot) {
        // A mismatch on any of these means the service has moved on since this callback was
        // created, so it returns without side effects.
        if (expectedEpoch != service.epoch
            || expectedOwnerKey != service.ownerKey
            || service.sessionKey(service.store.readCredentialOrNull("")) != expectedOwnerKey
            || !authorized()
        ) return
        // Settings are posted before the readiness check, so they are applied even when capture is
        // then paused.
        service.runOnEventExecutor { service.applyCaptureSettings(session, settings) }
        if (!settings.isReady) {
            val step = settings.requiredStep ?: "locationAccuracy"
            service.pauseCapture(step)
            // Only the preciseLocation step maps to PRECISE_LOCATION; any other or missing step
            // maps to LOCATION_ACCURACY. clearSession false keeps the session for a later resume.
            service.reportStop(
                clearSession = false,
                reason = if (settings.requiredStep == "preciseLocation") {
                    TrackingStopReason.PRECISE_LOCATION
                } else {
                    TrackingStopReason.LOCATION_ACCURACY
                },
            )
            return
        }
        service.policy.blockReason(HealthUtils.getVersionCodeLong(service))?.let { reason ->
            service.pauseCapture(reason)
            service.reportStop(
                clearSession = false,
                reason = if (reason == "app_update_required") TrackingStopReason.APP_UPDATE_REQUIRED
                else TrackingStopReason.TRACKING_DISABLED,
            )
            return
        }
        // The pause reason is cleared only after both readiness and policy checks pass.
        service.pauseReason = null
        if (service.restartPending) {
            if (service.restoredGeneration == null) {
                // A pending restart with no restored generation ends tracking and clears the
                // session.
                service.reportStop(clearSession = true, reason = null)
                return
            }
            service.resetCaptureState()
        }
        service.defaultFixIntervalMs = 15_000L
        service.lastRequestIntervalMs = 15_000L
        // Both interval fields and the request use 15 seconds.
        val requestSpec = service.buildLocationRequest(15_000L)
        val request = requestSpec.toLocationRequest()
        val id = service.startId
        // Authorisation is checked again just before registration, because it can change after the
        // guard at the top.
        if (!authorized()) {
            // Authorisation was lost before the location request was registered: refuse and shut down.
            service.recordEvent(
                "service_start_refused",
                "warning",
                JSONObject().put("reason", "unauthorised_before_registration")
                    .put("storeFault", service.store.currentFault().name),
            )
            service.reportStop(clearSession = false, reason = TrackingStopReason.CLOSING_IN_PROGRESS)
            service.coordinator.flushPending()
            // Set before stopping the foreground service.
            PelneTecTrackingService.stopRequested = true
            service.stopForegroundService()
        } else {
            val ownerKey = session.toKey().toStorageKey()
            val attendanceRecordId = session.attendanceRecordId
            val coordinator = service.coordinator
            val restored = service.restoredGeneration
            val pendingGeneration = coordinator.pendingGeneration
            coordinator.revokeCaptureAsync()
            // Without a restored generation the pending generation is incremented. With one, it
            // becomes the larger of the two values: previous 3 and restored 7 gives 7, while
            // previous 9 and restored 7 stays 9.
            if (restored == null) pendingGeneration.incrementAndGet()
            else pendingGeneration.accumulateAndGet(restored) { previous, observed -> maxOf(previous, observed) }
            // Each callback created below receives this new generation value as its token.
            val localToken = coordinator.generation.incrementAndGet()
            val captureSessionId = service.captureContext?.let { TrackingStorageHelper.optNonBlankString(it, "captureSessionId") }
            val callback = LocationBatchCallback(
                service,
                localToken,
                ownerKey,
                attendanceRecordId,
                captureSessionId,
            )
            TrackingStore(service.fusedLocationClient).requestLocationUpdates(
                request,
                callback,
                LocationRegistrationSuccessCallback(
                    service,
                    localToken,
                    authorized,
                    ownerKey,
                    attendanceRecordId,
                    id,
                    callback,
                    requestSpec,
                    session,
                ),
                LocationRegistrationFailureCallback(service, id, callback, localToken),
            )
        }
    }
}
