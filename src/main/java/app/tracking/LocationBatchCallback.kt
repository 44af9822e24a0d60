/*
 * Receives batched location results and passes them to the service's event executor as a
 * LocationBatchTask, together with a snapshot of the service's state.
 */
package app.tracking

import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.time.Instant

class LocationBatchCallback(
    private val service: PelneTecTrackingService,
    private val requestKey: Long,
    private val tripId: String,
    private val driverId: String,
    internal var source: String?
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Drops results from a callback that is no longer the one the service has registered.
        if (service.locationUpdates !== this) return
        // requestKey serves both as a generation key checked by the coordinator and as the
        // interval given to the task. Results from a generation that is no longer current are
        // dropped.
        if (!service.coordinator.isGenerationCurrent(requestKey)) return
        // The cancellation flag, the policy, the motion state and the tag are all read now, at
        // delivery. The task therefore acts on the state at that moment rather than when it later
        // runs, and toList copies the locations.
        service.runOnEventExecutor(
            LocationBatchTask(
                cancelled = PelneTecTrackingService.stopRequested ||
                    service.pauseReason != null ||
                    service.store.pendingRecoveryOwner() != null,
                locations = result.locations.toList(),
                service = service,
                tripId = tripId,
                driverId = driverId,
                intervalMs = requestKey,
                source = source,
                elapsedRealtimeMs = SystemClock.elapsedRealtime(),
                timestamp = Instant.now().toString(),
                policy = service.policy,
                activityState = service.motionTracker?.state ?: MotionState.UNKNOWN,
                locationTag = OwnerSequences.snapshotFor(tripId)
            )
        )
    }
}
