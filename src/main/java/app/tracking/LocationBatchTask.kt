/*
 * Deferred work that feeds each location in a batch, in order, to the service's per-fix handler,
 * using the same context captured at delivery.
 */
package app.tracking

import android.location.Location
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import location.LocationTag

internal class LocationBatchTask(
    private val cancelled: Boolean,
    private val locations: List<Location>,
    private val service: PelneTecTrackingService,
    private val tripId: String,
    private val driverId: String,
    private val intervalMs: Long,
    private val source: String?,
    private val elapsedRealtimeMs: Long,
    private val timestamp: String,
    private val policy: NativeTrackingPolicy,
    private val activityState: MotionState,
    private val locationTag: LocationTag
) : () -> Unit {
    override fun invoke() {
        // The flag was fixed when the task was built, so a stop or pause after that point is not
        // seen here. A cancelled batch drops every fix it holds.
        if (cancelled) return
        // Every fix in the batch shares one elapsed time and one timestamp, both taken at delivery
        // rather than per location.
        locations.forEach { location ->
            service.onLocationFix(
                location,
                tripId,
                driverId,
                intervalMs,
                source,
                elapsedRealtimeMs,
                timestamp,
                policy,
                activityState,
                locationTag
            )
        }
    }
}
