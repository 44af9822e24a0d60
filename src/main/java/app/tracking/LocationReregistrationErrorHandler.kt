/*
 * Restores the service's previous location request and interval when re-registering location
 * updates fails, and records a warning event with both intervals and the error.
 */
package app.tracking

import com.google.android.gms.location.LocationCallback
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

class LocationReregistrationErrorHandler(
    private val generation: Long,
    private val service: PelneTecTrackingService,
    private val locationCallback: LocationCallback,
    private val reregistrationState: TrackingLocationConfig,
    private val keptIntervalMillis: Long,
    private val requestedIntervalMillis: Long
):  (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // Both the session generation and the callback's identity (reference comparison) must
        // still match, so a late failure from a replaced registration cannot overwrite newer
        // settings.
        if (generation != service.sessionGeneration ||
            service.locationUpdates !== locationCallback
        ) return
        // Still the current registration: keep the previous request and interval.
        service.locationRequest = reregistrationState
        service.lastRequestIntervalMs = keptIntervalMillis
        // The error text is cut to 300 characters.
        PelneTecTrackingService.recordEvent(
            service,
            "location_reregistration_failed",
            "warning",
            JSONObject()
                .put("requestedIntervalMillis", requestedIntervalMillis)
                .put("keptIntervalMillis", keptIntervalMillis)
                .put("error", (error.localizedMessage ?: error.toString()).take(300))
        )
    }
}
